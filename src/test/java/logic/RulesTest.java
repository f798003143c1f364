/*
 * Checks the refusal and error paths of the API, APICanada and APIServerMate calls against the
 * stub that Stub.start launches. The class signs in once before any test, and every test reuses
 * that token, so the tests share server state such as the sub-users they create. Each test asserts
 * the exact error string, false, null or N/A that a refused call returns.
 */
package logic;

import static logic.Stub.*;
import static org.junit.Assert.*;

import java.util.List;

import model.NavmiTracker;
import model.NavmiVeh;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/* Reglas y caminos de error de los que dependen los trabajos */
public class RulesTest {

	/**
	 * Token from signing in as LOGIN; signIn sets it once and every test reads it.
	 */
	private static String t;

	@BeforeClass
	public static void signIn() throws Exception {
		// Stub.start returns at once if the stub already runs, so this class shares one process
		// with the other test classes in the same JVM.
		Stub.start();
		t = API.getToken(LOGIN, PASSWORD);
	}

	@Test
	public void wrongPasswordGivesNoSession() {
		assertEquals("Error: 403 mensaje: Forbidden", API.getToken(LOGIN, "mala"));
		assertEquals("Error: 403 mensaje: Forbidden", APICanada.getTokenPost(LOGIN, "mala"));
	}

	@Test
	public void passwordWithSignsSignsIn() {
		// System.nanoTime makes the login unique, so each run inserts a login not seen before.
		String login = "signos" + System.nanoTime() + "@flota.example";
		API.subUserInsert(t, "Rosa", "Paz", "5550007", login, true, "Rumbo#77&+", 1);
		// The password holds #, & and + characters; both clients are expected to answer with a
		// token of word characters only.
		assertTrue(APICanada.getToken(login, "Rumbo#77&+").matches("\\w+"));
		assertTrue(APIServerMate.getToken(login, "Rumbo#77&+").matches("\\w+"));
	}

	@Test
	public void badSessionIsRefused() {
		assertTrue(API.getTrackerList("sesion-falsa").startsWith("Error: 403"));
		assertTrue(API.panelTrackerList(t).startsWith("Error: 403"));
	}

	@Test
	public void booleanMethodsAnswerFalseOnRefusal() {
		assertFalse(API.InsertTracker(t, "Repetido", "2", "1", "gt06", "5550006", "860000000000001"));
		assertFalse(API.InsertTemp(t, "99", "metering", "temperature", "Temp", "temp_in", "10", "1", "C", "custom"));
		assertFalse(API.InsertCounter(t, "2", "odometer", "mucho"));
		assertFalse(API.InsertAlert(t, "Alerta", "Entrada", "99", "1", "inzone", "Entro", "Salio", "ops@flota.example",
				"5550005", "5550005", "ops@flota.example", "true", "[]"));
		assertFalse(API.InsertGeo(t, "[2]", "square", "ZonaMala", "Zona 4", 250, "14.2", "-90.3"));
		assertFalse(API.UpdateGeo(t, "[2]", "circle", "ZonaMala", "Zona 4", 250, "norte", "-90.3"));
		assertFalse(API.SendMessage("sin-arroba", "Aviso", "Texto"));
	}

	@Test
	public void containsTagAnswersNAWhenNoVehicleCarriesIt() {
		assertEquals("N/A", API.containsTag("7", t));
	}

	@Test
	public void subUserSeesOnlyItsBoundTrackers() {
		// The sub-user is bound only to tracker 2, so its token is expected to list just that
		// tracker and to be refused the last GPS of tracker 1.
		int id = new JSONObject(API.subUserInsert(t, "Rosa", "Lima", "5550007", "rules.sub@flota.example", true, "clave3", 2)).getInt("id");
		API.trackerBind(t, "[2]", id);
		String sub = API.getToken("rules.sub@flota.example", "clave3");
		List<NavmiTracker> trackers = API.getTrackers(sub);
		assertEquals(1, trackers.size());
		assertEquals(2, trackers.get(0).getId());
		List<NavmiVeh> vehicles = API.getAllTrackers(sub);
		assertEquals(1, vehicles.size());
		assertEquals("2", vehicles.get(0).getUnitId());
		assertTrue(API.getLastGPS(sub, "1").startsWith("Error: 400"));
	}

	@Test
	public void emptyOrUnknownIdIsRefused() {
		assertTrue(API.getLastGPS(t, "").startsWith("Error: 400"));
		assertTrue(API.getDriverById(t, 999).startsWith("Error: 400"));
		assertNull(API.GetDriverName(t, 999));
		assertTrue(API.DeleteGeo(t, 999).startsWith("Error: 400"));
	}
}
