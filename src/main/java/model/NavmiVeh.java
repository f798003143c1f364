/*
 * Mutable bean for one vehicle from getTrackerInfo and getAllTrackers; Example prints description
 * and registration, the plate. The id is an int while unitId is text, and the tests compare unitId
 * with strings such as 3.
 */
package model;

import java.util.Date;

/* Vehículo leído de la API */
public class NavmiVeh {

	private int id;
	private String unitId;
	private String description;
	private String marca;
	private String modelo;
	private String registration;
	private String mzoneScopeID;
	private String mzoneScopeTypeId;
	/**
	 * A java.util.Date is an instant with no zone; nothing here converts it to UTC or checks it
	 * against UTC.
	 */
	private Date modifiedDateUTC;
	/**
	 * The ñ in this identifier means the file must be compiled with the encoding it was saved in;
	 * left unset, the value stays 0.
	 */
	private int año;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMarca() {
		return marca;
	}

	public void setMarca(String marca) {
		this.marca = marca;
	}

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

	public String getRegistration() {
		return registration;
	}

	public void setRegistration(String registration) {
		this.registration = registration;
	}

	public String getMzoneScopeID() {
		return mzoneScopeID;
	}

	public void setMzoneScopeID(String mzoneScopeID) {
		this.mzoneScopeID = mzoneScopeID;
	}

	public String getMzoneScopeTypeId() {
		return mzoneScopeTypeId;
	}

	public void setMzoneScopeTypeId(String mzoneScopeTypeId) {
		this.mzoneScopeTypeId = mzoneScopeTypeId;
	}

	public Date getModifiedDateUTC() {
		return modifiedDateUTC;
	}

	public void setModifiedDateUTC(Date modifiedDateUTC) {
		this.modifiedDateUTC = modifiedDateUTC;
	}

	public int getAño() {
		return año;
	}

	public void setAño(int año) {
		this.año = año;
	}
}
