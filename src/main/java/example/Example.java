/*
 * Command-line demo: signs in with the first two arguments, then prints the trackers, vehicles and
 * geofences for that token, and the first tracker's last position when any tracker exists. Every
 * call after getToken reuses its token.
 */
package example;

import java.util.ArrayList;

import logic.API;
import model.NavmiGeo;
import model.NavmiTracker;
import model.NavmiVeh;

/* Ejemplo: inicia sesión y muestra rastreadores, vehículos, geocercas y la última posición del primero */
public class Example {

	public static void main(String[] args) {
		String token = API.getToken(args[0], args[1]);
		// A failed sign-in shows up here as an empty token or as text beginning with Error; either
		// one stops the run before any other call.
		if (token.isEmpty() || token.startsWith("Error")) {
			System.out.println("Sin sesión: " + token);
			return;
		}

		ArrayList<NavmiTracker> trackers = API.getTrackers(token);
		for (NavmiTracker t : trackers) {
			System.out.println("Rastreador " + t.getId() + ": " + t.getLabel() + " (" + t.getDeviceId() + ")");
		}
		for (NavmiVeh v : API.getAllTrackers(token)) {
			System.out.println("Vehículo " + v.getId() + ": " + v.getDescription() + ", placa " + v.getRegistration());
		}
		for (NavmiGeo g : API.getAllGeoInfo(token)) {
			System.out.println("Geocerca " + g.getId() + ": " + g.getDescription() + " (" + g.getType() + ")");
		}
		if (!trackers.isEmpty()) {
			System.out.println("Última posición: " + API.getLastGPS(token, String.valueOf(trackers.get(0).getId())));
		}
	}
}
