/*
 * Mutable bean with no validation; GetDriverName returns it filled, and the tests read both values
 * through getConductor and getHardware_key.
 */
package model;

/* Conductor leído de la API: nombre completo y llave de hardware */
public class NavmiDriver {

	private String conductor;
	private String hardware_key;

	public String getConductor() {
		return conductor;
	}

	public void setConductor(String conductor) {
		this.conductor = conductor;
	}

	public String getHardware_key() {
		return hardware_key;
	}

	public void setHardware_key(String hardware_key) {
		this.hardware_key = hardware_key;
	}
}
