/*
 * JUnit 4 tests that call the APICanada methods after Stub.start(), signing in once per class and
 * sharing that token across tests. Replies are raw JSON strings; the assertions read them through
 * static helpers imported from Stub and check ids, labels and event kinds of fixed fixture data.
 * Several tests change shared state such as sub-users, geofences and group membership, so some
 * delete what they create, restore what they move, or make names unique with System.nanoTime, to
 * keep results independent of test order.
 */
package logic;

import static logic.Stub.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

import model.NavmiDriver;
import model.NavmiGeo;
import model.NavmiTracker;
import model.NavmiVeh;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import util.DateTimeUtil;

public class APICanadaTest {

	/**
	 * Token from signIn, read by every test; if that sign-in fails, every test fails with it.
	 */
	private static String t;

	@BeforeClass
	public static void signIn() throws Exception {
		// Runs before the first API call of the class, and the token taken right after it serves
		// all tests.
		Stub.start();
		t = APICanada.getToken(LOGIN, PASSWORD);
	}

	@Test
	public void signsIn() {
		// Both sign-in variants must yield a token whose user info reports the same login.
		assertEquals(LOGIN, value(APICanada.getUserInfo(APICanada.getToken(LOGIN, PASSWORD))).getString("login"));
		assertEquals(LOGIN, value(APICanada.getUserInfo(APICanada.getTokenPost(LOGIN, PASSWORD))).getString("login"));
	}

	@Test
	public void adminPanel() throws Exception {
		String admin = APICanada.getAdminToken();
		// The captured output must not contain password=ADMIN, so getAdminToken must not expose
		// that credential there.
		assertFalse(output().contains("password=ADMIN"));
		assertTrue(APICanada.panelTrackerList(admin).contains("860000000000003"));
		// The reply holds the command queue; its last entry must be the command just sent.
		JSONArray queue = new JSONObject(APICanada.sendCommand(admin, "860000000000001", "getver", "text")).getJSONArray("value");
		assertEquals("getver", queue.getJSONObject(queue.length() - 1).getString("command"));
		// sendRawCommand takes the whole request as one JSON object, with the user token under
		// hash and tracker 2 given as an int.
		queue = new JSONObject(APICanada.sendRawCommand(new JSONObject().put("hash", t).put("tracker_id", 2).put("command", "reset"))).getJSONArray("value");
		assertEquals("reset", queue.getJSONObject(queue.length() - 1).getString("command"));
	}

	@Test
	public void dateWindows() throws Exception {
		Date now = now();
		// getToday and getYesterday return midnight with the space already URL-encoded, as
		// yyyy-MM-dd%2000:00:00.
		assertEquals(DateTimeUtil.dateToDayString(now) + "%2000:00:00", APICanada.getToday());
		assertEquals(DateTimeUtil.dateToDayString(DateTimeUtil.addDaysToDate(now, -1)) + "%2000:00:00", APICanada.getYesterday());
		// The moving windows are compared only within one minute (60000 ms) because the two clock
		// reads differ slightly.
		assertTrue(offset(APICanada.getTomorrow(1), DateTimeUtil.addDaysToDate(now, 1)) < 60000);
		// getHourConvert counts minutes: -15 must equal 0.25 hours back, and -1440 one whole day
		// back.
		assertTrue(offset(APICanada.getHourConvert(-15), DateTimeUtil.addHoursToDate(now, -0.25)) < 60000);
		assertTrue(offset(APICanada.getHourConvert(-1440), DateTimeUtil.addDaysToDate(now, -1)) < 60000);
	}

	@Test
	public void subUsers() {
		String login = "canada.sub@flota.example";
		// The password holds # and the later surname holds &, checking that such characters
		// survive the round trip to the API.
		int id = new JSONObject(APICanada.subUserInsert(t, "Marta", "Ruiz", "5550001", login, true, "clave#1", 2)).getInt("id");
		// Only a token made of word characters passes, so an empty reply or an Error text fails
		// here.
		assertTrue(APICanada.getToken(login, "clave#1").matches("\\w+"));
		APICanada.subUserEdit(t, id, "Marta", "Ruiz & Soto", "5550002", login, false, 1);
		JSONObject sub = find(list(APICanada.subUserList(t)), id);
		assertEquals("Ruiz & Soto", sub.getString("last_name"));
		// The group id stored on the edited sub-user must resolve, through securityGroup, to the
		// label Supervisores.
		assertEquals("Supervisores", find(list(APICanada.securityGroup(t)), sub.getInt("security_group_id")).getString("label"));
		APICanada.subUserDelete(t, id);
		assertNull(find(list(APICanada.subUserList(t)), id));
	}

	@Test
	public void subUserTrackers() {
		int id = new JSONObject(APICanada.subUserInsert(t, "Pablo", "Mora", "5550003", "canada.bind@flota.example", true, "clave2", 1)).getInt("id");
		// Trackers 1 and 2 are bound from JSON-array text and 3 from a Java list through the POST
		// variant; after unbinding 2, exactly [1, 3] must remain, in that order.
		APICanada.trackerBind(t, "[1,2]", id);
		APICanada.trackerBindPost(t, Arrays.asList(3), id);
		APICanada.trackerUnbind(t, "[2]", id);
		assertEquals(Arrays.asList(1, 3), ids(APICanada.subUserTrackers(t, id)));
	}

	@Test
	public void account() {
		assertEquals("Transportes Demo", value(APICanada.getUserInfo(t)).getString("legal_name"));
	}

	@Test
	public void vehicles() {
		List<String> plates = new ArrayList<>();
		// getTrackerInfo takes the tag id before the token, the reverse of most calls; tag 1 must
		// give these two plates in this order.
		for (NavmiVeh v : APICanada.getTrackerInfo("1", t)) {
			plates.add(v.getRegistration());
		}
		assertEquals(Arrays.asList("C-101ABC", "C-202DEF"), plates);
		assertEquals("2", APICanada.containsTag("2", t));
		ArrayList<NavmiVeh> all = APICanada.getAllTrackers(t);
		assertEquals("3", all.get(2).getUnitId());
		assertEquals(ids(APICanada.getVehicleList(t)), ids(APICanada.getTracker(t)));
		assertEquals(Arrays.asList(1, 2), ids(APICanada.getServiceTaskList(t)));
	}

	@Test
	public void trackers() {
		String device = "canada-" + System.nanoTime();
		// A second insert with the same device id must report false; nanoTime keeps the first
		// insert unique across runs.
		assertTrue(APICanada.InsertTracker(t, "Nuevo Canada", "2", "1", "gt06", "5550004", device));
		assertFalse(APICanada.InsertTracker(t, "Repetido", "2", "1", "gt06", "5550006", device));
		NavmiTracker added = null;
		// The new tracker is found by device id because its int id is not known until listed; if
		// none matches, added stays null and the next line throws NullPointerException.
		for (NavmiTracker k : APICanada.getTrackers(t)) {
			if (device.equals(k.getDeviceId())) {
				added = k;
			}
		}
		assertEquals("Nuevo Canada", added.getLabel());
		assertEquals(2, find(list(APICanada.getTrackerList(t)), added.getId()).getInt("group_id"));
	}

	@Test
	public void trackerGroups() {
		// Tracker 3 goes to group 0 and then back to group 2, so the test leaves it in group 2
		// whatever ran before.
		APICanada.asignTrackersGroup(t, 0, "[3]");
		assertEquals(0, find(list(APICanada.getTrackerList(t)), 3).getInt("group_id"));
		APICanada.asignTrackersGroup(t, 2, "[3]");
		assertEquals(2, find(list(APICanada.getTrackerList(t)), 3).getInt("group_id"));
		APICanada.UpdateTrackersGroup(t, 2, "Livianos Canada", "00FF00");
		assertEquals("Livianos Canada", find(list(APICanada.getTrackerGroups(t)), 2).getString("title"));
	}

	@Test
	public void tags() {
		assertEquals("Refrigerado", find(list(APICanada.getTags(t)), 2).getString("name"));
		// The vehicles carrying tag 2 sit under the vehicle key; exactly one, plate C-202DEF, must
		// be listed.
		JSONArray tagged = value(APICanada.vehicleTags(t, 2)).getJSONArray("vehicle");
		assertEquals(1, tagged.length());
		assertEquals("C-202DEF", tagged.getJSONObject(0).getString("reg_number"));
	}

	@Test
	public void geofences() {
		assertTrue(APICanada.InsertGeo(t, "[2]", "circle", "ZonaCanada", "Zona 4", 250, "14.2", "-90.3"));
		// The loop below still expects ZonaCanada with buffer 250 after this update call.
		assertTrue(APICanada.UpdateGeo(t, "[2]", "circle", "ZonaCanada2", "Zona 4", 260, "14.2", "-90.3"));
		NavmiGeo made = null;
		for (NavmiGeo g : APICanada.getAllGeoInfo(t)) {
			if ("ZonaCanada".equals(g.getDescription())) {
				made = g;
			} else if ("32".equals(g.getId())) {
				// Geofence 32 is a polygon; its vertex string must end with its last vertex,
				// longitude first.
				assertTrue(g.getAristas().endsWith(",-90.54321 14.12345"));
			}
		}
		assertEquals(250.0, made.getBufferValue(), 0);
		List<String> tagged = new ArrayList<>();
		for (NavmiGeo g : APICanada.getGeoInfo("2", t)) {
			// Each geometry is well-known text: the circle appears as a POINT at its centre, with
			// latitude 14.2 and longitude -90.3 swapped into x y order, and the polygon appears as
			// its vertex ring.
			tagged.add(g.getGeometry().getString("Geometry"));
		}
		assertTrue(tagged.contains("POINT (-90.3 14.2)"));
		assertTrue(tagged.contains("POLYGON ((-90.56 14.61,-90.54 14.61,-90.54 14.59,-90.54321 14.12345))"));
		// Four entries, one per vertex of the POLYGON checked above.
		assertEquals(4, list(APICanada.getGeoPolygon_Info("32", t)).length());
		// The id is text in NavmiGeo, so it is parsed to the int that DeleteGeo and find expect.
		APICanada.DeleteGeo(t, Integer.parseInt(made.getId()));
		assertNull(find(list(APICanada.getGeo(t)), Integer.parseInt(made.getId())));
	}

	@Test
	public void places() {
		assertEquals("Cliente Norte", find(list(APICanada.getPois(t)), 41).getString("label"));
		assertEquals(ids(APICanada.getPois(t)), ids(APICanada.getPlace(t)));
	}

	@Test
	public void drivers() {
		assertEquals(Arrays.asList(21, 22), ids(APICanada.getEmployeeList(t)));
		// GetDriverName fills a NavmiDriver for employee 21, and getDriverById must tie the same
		// employee to tracker 1.
		NavmiDriver driver = APICanada.GetDriverName(t, 21);
		assertEquals("Ana López", driver.getConductor());
		assertEquals("KEY-0021", driver.getHardware_key());
		assertEquals(1, value(APICanada.getDriverById(t, 21)).getInt("tracker_id"));
	}

	@Test
	public void tripsAndTracks() {
		// The trip and track queries share one time window; only getTripCost takes just a tracker
		// id.
		JSONArray trips = list(APICanada.getTrip(t, "1", F, T));
		assertEquals(21, trips.getJSONObject(1).getInt("employee_id"));
		assertEquals(1, list(APICanada.getTripCost(t, "3")).length());
		assertEquals(51, list(APICanada.getTripDriver(t, "1", F, T)).getJSONObject(0).getInt("id"));
		assertEquals(92, list(APICanada.getTripByTracker(t, "1", F, T)).getJSONObject(0).getInt("max_speed"));
		assertEquals(4, list(APICanada.getTrackerRead(t, "2", F, T)).length());
	}

	@Test
	public void eventHistory() {
		assertEquals(3, list(APICanada.getHistory(t, "2", F, T)).length());
		// The longer overload takes an int tracker, one event kind and a boolean; the first
		// track_start it lists must be at 14:00:00.
		assertEquals("2024-03-05 14:00:00", list(APICanada.getHistory(t, 1, F, T, "track_start", false)).getJSONObject(0).getString("time"));
		Set<String> stops = Set.of("track_start", "track_end");
		// Results are compared as sets of event kinds, so the order and repeats of events do not
		// matter.
		assertEquals(stops, kinds(APICanada.getParadas(t, "3")));
		// These helpers take no window, and both must cover track start and end events for tracker
		// 3.
		assertEquals(stops, kinds(APICanada.getParadasYesterdayToday(t, "3")));
		assertEquals(Set.of("inzone", "outzone"), kinds(APICanada.getTerminales(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(APICanada.getIdleEvents(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(APICanada.getIdleCustom(t, "1", F, T)));
		assertEquals(Set.of("harsh_driving"), kinds(APICanada.getExcepcion(t, "1", F, T)));
		assertEquals(Set.of("lowpower"), kinds(APICanada.getBatteryLow(t, "1", F, T)));
		assertEquals(Set.of("input_change"), kinds(APICanada.getInputsChange(t, "1", F, T)));
		assertEquals(Set.of("output_change"), kinds(APICanada.getOuputsChange(t, "1", F, T)));
		// getSpeed takes a comma-separated id list, not a JSON array, and must give two entries
		// for trackers 1 and 2.
		assertEquals(2, list(APICanada.getSpeed(t, "1,2", F, T)).length());
		assertEquals(Set.of("driver_changed"), kinds(APICanada.getDriver(t, 1, F, T)));
		assertEquals(Set.of("driver_changed"), kinds(APICanada.getDriverTrackerId(t, 1, F, T)));
		assertEquals(Set.of("sos"), kinds(APICanada.getSOS(t, "1", F, T)));
		// With this start the SOS list must be empty, showing that the from argument narrows the
		// result.
		assertEquals(0, list(APICanada.getSOS(t, "1", "2024-03-05 00:00:00", T)).length());
		assertEquals(Set.of("inzone"), kinds(APICanada.getInzone(t, "1", F, T)));
		assertEquals(Set.of("outzone"), kinds(APICanada.getOutzone(t, "1", F, T)));
	}

	@Test
	public void liveState() {
		assertEquals(14.636, value(APICanada.getLastGPS(t, "1")).getDouble("lat"), 0);
		assertEquals("parked", value(APICanada.getState(t, "1")).getString("movement_status"));
		// getStates keys its value by tracker id as a string, here 2, with the position nested
		// under gps.
		assertEquals(14.595, value(APICanada.getStates(t, "[1,2]")).getJSONObject("2").getJSONObject("gps").getDouble("lat"), 0);
		// getInputs and getFuel are parsed directly because their value is an array or a number,
		// not an object.
		assertEquals("[true,false]", new JSONObject(APICanada.getInputs(t, "1")).getJSONArray("value").toString());
		assertEquals(58.4, new JSONObject(APICanada.getFuel(t, "1")).getDouble("value"), 0);
		assertEquals(800, value(APICanada.getCanBus(t, "1")).getInt("rpm"));
		assertEquals(23.9, list(APICanada.getSensor(t, "1")).getJSONObject(0).getDouble("value"), 0);
	}

	@Test
	public void sensorsAndCounters() {
		assertTrue(APICanada.InsertTemp(t, "2", "metering", "temperature", "Temp Canada", "temp_in", "10", "1", "C", "custom"));
		assertTrue(APICanada.getTrackerSensor(t, 2).contains("Temp Canada"));
		JSONArray readings = list(APICanada.getSensor(t, "2"));
		assertEquals(238.0, readings.getJSONObject(readings.length() - 1).getDouble("value"), 0);
		// getLastOdometer keys its value by tracker id, so the counter set to 101 on tracker 2 is
		// read under key 2.
		assertTrue(APICanada.InsertCounter(t, "2", "odometer", "101"));
		assertEquals(101.0, value(APICanada.getLastOdometer(t, "2")).getDouble("2"), 0);
	}

	@Test
	public void alertRules() {
		// Every argument is text, including the flag true and the empty JSON array [].
		assertTrue(APICanada.InsertAlert(t, "Alerta Canada", "Entrada", "31", "1", "inzone", "Entro", "Salio", "ops@flota.example",
				"5550005", "5550005", "ops@flota.example", "true", "[]"));
	}

	@Test
	public void reports() {
		// Report calls reply with JSON carrying the report id; read lets sheet fetch the report
		// contents by that id.
		IntFunction<String> read = id -> APICanada.readReport(t, id);
		String plugin = "{\"speed_limit\": 60, \"plugin_id\": 82}";
		assertEquals(2, sheet(APICanada.reportSpeed(t, "1", "2024-03-04", "2024-03-05", 80), read).getJSONArray("speedings").length());
		assertEquals(1, sheet(APICanada.EcoEmployee(t, 21, "2024-03-04", "2024-03-05", 60), read).getInt("tracker_id"));
		assertEquals(1, sheet(APICanada.EcoEmployeeJSON(t, 21, "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(1, sheet(APICanada.EcoTracker(t, "2", "2024-03-04", "2024-03-05", 60), read).getJSONArray("speedings").length());
		assertEquals(2, sheet(APICanada.EcoTrackerJSON(t, "2", "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(2, sheet(APICanada.CanBusTrackerJSON(t, "2", "2024-03-04", "2024-03-05", "{\"plugin_id\": 9}"), read).getInt("tracker_id"));
		int id = new JSONObject(APICanada.reportSpeed(t, "2", "2024-03-04", "2024-03-04", 50)).getInt("id");
		assertEquals(id, value(APICanada.getTripReport(t, id)).getInt("id"));
		APICanada.deleteReport(t, id);
		// After deleteReport, readReport must return text starting with Error: 400, so failures
		// arrive as strings, not as exceptions.
		assertTrue(APICanada.readReport(t, id).startsWith("Error: 400"));
	}

	@Test
	public void tasksAndRoutes() {
		assertEquals(Arrays.asList(71), ids(APICanada.getTaskFilter(t, "1", "entrega")));
		assertTrue(ids(APICanada.getTask(t)).containsAll(Arrays.asList(71, 72, 73)));
		assertTrue(ids(APICanada.getRoute(t)).contains(81));
		// Filtered by tracker 1, the string sur and a ten-minute window, only route 81 may match.
		assertEquals(Arrays.asList(81), ids(APICanada.getTaskRouteFilter(t, "1", "sur", "2024-03-05 14:10:00", "2024-03-05 14:20:00")));
		assertEquals(Arrays.asList(72, 73), ids(APICanada.getCheckpoint(t, "[72,73]")));
		assertEquals(Arrays.asList(91), ids(APICanada.listTemplate(t)));
		JSONObject route = new JSONObject().put("tracker_id", 2).put("label", "Ruta Canada").put("from", "2024-04-01 08:00:00").put("to", "2024-04-01 12:00:00");
		JSONArray checkpoints = new JSONArray().put(new JSONObject().put("label", "Parada 1")).put(new JSONObject().put("label", "Parada 2"));
		// createTaskRoute returns the new route id with checkpoint_ids in checkpoint order; the
		// template 91 given here must appear on the second checkpoint's form.
		JSONObject made = new JSONObject(APICanada.createTaskRoute(t, route, checkpoints, 91));
		int checkpoint = made.getJSONArray("checkpoint_ids").getInt(1);
		assertEquals(91, value(APICanada.getTaskCheckpoint(t, "" + checkpoint)).getJSONObject("form").getInt("template_id"));
		// The POST variant takes everything as one JSON object, with the token under hash and no
		// template; both new routes must then be listed.
		int id = new JSONObject(APICanada.createTaskRoutePost(new JSONObject().put("hash", t).put("route", route).put("checkpoints", checkpoints))).getInt("id");
		assertTrue(ids(APICanada.getRoute(t)).containsAll(Arrays.asList(id, made.getInt("id"))));
	}

	@Test
	public void mail() throws Exception {
		// SendMessage needs no token; the output must show both the mail line and a GET whose path
		// carries the subject, with its space encoded as %20.
		assertTrue(APICanada.SendMessage("ops@flota.example", "Aviso Canada", "Camion 1 en ruta"));
		assertTrue(output().contains("mail to ops@flota.example: Aviso Canada | Camion 1 en ruta"));
		assertTrue(output().contains("GET /injector/0/1/10000001,10000002,10000003/ops@flota.example/Aviso%20Canada/"));
	}
}
