/*
 * Mutable bean for one tracker from getTrackers; Example prints id, label and deviceId, while the
 * tests find a newly inserted tracker by deviceId because its int id is only known once listed.
 */
package model;

/* Rastreador leído de la API */
public class NavmiTracker {

	private int id;
	private String label;
	private int sourceId;
	private String deviceId;
	private boolean clone;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isClone() {
		return clone;
	}

	public void setClone(boolean clone) {
		this.clone = clone;
	}
}
