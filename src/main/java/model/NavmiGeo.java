/*
 * Mutable bean filled by getAllGeoInfo and getGeoInfo; its setters accept any mix, so one object
 * can hold both circle and polygon fields.
 */
package model;

import org.json.JSONObject;

/* Geocerca leída de la API: círculo (centro y radio) o polígono (aristas) */
public class NavmiGeo {

	/**
	 * Numeric text; the tests parse it with Integer.parseInt to delete and look up by id.
	 */
	private String id;
	private String type;
	private String description;
	/**
	 * Raw JSON whose Geometry key, in the tests, holds text such as POINT (-90.3 14.2), with
	 * longitude before latitude.
	 */
	private JSONObject geometry;
	/**
	 * The tests read 250 here after creating a circle with radius 250.
	 */
	private double bufferValue;
	private int placeType;
	private String speed;
	private String color;
	private String latitud;
	private String longitud;
	/**
	 * One string of vertices, each written as longitude, a space, then latitude, and joined by
	 * commas, as in one ending with ,-90.54321 14.12345.
	 */
	private String aristas;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public JSONObject getGeometry() {
		return geometry;
	}

	public void setGeometry(JSONObject geometry) {
		this.geometry = geometry;
	}

	public double getBufferValue() {
		return bufferValue;
	}

	public void setBufferValue(double bufferValue) {
		this.bufferValue = bufferValue;
	}

	public int getPlaceType() {
		return placeType;
	}

	public void setPlaceType(int placeType) {
		this.placeType = placeType;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getLatitud() {
		return latitud;
	}

	public void setLatitud(String latitud) {
		this.latitud = latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}

	public String getAristas() {
		return aristas;
	}

	public void setAristas(String aristas) {
		this.aristas = aristas;
	}
}
