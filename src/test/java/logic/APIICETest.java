/*
 * JUnit 4 tests for APIICE with the same shape as APICanadaTest: one sign-in after Stub.start() is
 * shared by every test, and replies are parsed from JSON and checked against fixed fixture data.
 * Beyond the shared calls they cover the audit log, garages, place create, update and delete,
 * driver assignment, engine hours, trip reports with a time-of-day filter, and updating, filtering
 * and deleting task routes. State changed by one test, such as group titles or bindings, stays for
 * later tests unless that test undoes it.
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

public class APIICETest {

	/**
	 * Shared token; every test assumes the sign-in in signIn succeeded.
	 */
	private static String t;

	@BeforeClass
	public static void signIn() throws Exception {
		Stub.start();
		// Taken once, right after Stub.start(), and reused by all tests.
		t = APIICE.getToken(LOGIN, PASSWORD);
	}

	@Test
	public void signsIn() {
		assertEquals(LOGIN, value(APIICE.getUserInfo(APIICE.getToken(LOGIN, PASSWORD))).getString("login"));
		// getTokenPost must lead to the same login as getToken.
		assertEquals(LOGIN, value(APIICE.getUserInfo(APIICE.getTokenPost(LOGIN, PASSWORD))).getString("login"));
	}

	@Test
	public void adminPanel() throws Exception {
		String admin = APIICE.getAdminToken();
		// Checked right after getAdminToken: the captured output must not show password=ADMIN.
		assertFalse(output().contains("password=ADMIN"));
		assertTrue(APIICE.panelTrackerList(admin).contains("860000000000003"));
		JSONArray queue = new JSONObject(APIICE.sendCommand(admin, "860000000000001", "getver", "text")).getJSONArray("value");
		// The command just sent must be last in the returned queue.
		assertEquals("getver", queue.getJSONObject(queue.length() - 1).getString("command"));
	}

	@Test
	public void dateWindows() throws Exception {
		Date now = now();
		// Day strings come back with the midnight space encoded as %20; the moving windows are
		// accepted within 60000 ms, and getHourConvert counts minutes, so -15 is a quarter hour.
		assertEquals(DateTimeUtil.dateToDayString(now) + "%2000:00:00", APIICE.getToday());
		assertEquals(DateTimeUtil.dateToDayString(DateTimeUtil.addDaysToDate(now, -1)) + "%2000:00:00", APIICE.getYesterday());
		assertTrue(offset(APIICE.getTomorrow(1), DateTimeUtil.addDaysToDate(now, 1)) < 60000);
		assertTrue(offset(APIICE.getHourConvert(-15), DateTimeUtil.addHoursToDate(now, -0.25)) < 60000);
		assertTrue(offset(APIICE.getHourConvert(-1440), DateTimeUtil.addDaysToDate(now, -1)) < 60000);
	}

	@Test
	public void subUsers() {
		String login = "ice.sub@flota.example";
		// Unlike the Canada test, the password and surname here contain no special characters.
		int id = new JSONObject(APIICE.subUserInsert(t, "Marta", "Ruiz", "5550001", login, true, "clave1", 2)).getInt("id");
		APIICE.subUserEdit(t, id, "Marta", "Ruiz Soto", "5550002", login, false, 1);
		JSONObject sub = find(list(APIICE.subUserList(t)), id);
		assertEquals("Ruiz Soto", sub.getString("last_name"));
		assertEquals("Supervisores", find(list(APIICE.securityGroup(t)), sub.getInt("security_group_id")).getString("label"));
		APIICE.subUserDelete(t, id);
		assertNull(find(list(APIICE.subUserList(t)), id));
	}

	@Test
	public void subUserTrackers() {
		int id = new JSONObject(APIICE.subUserInsert(t, "Pablo", "Mora", "5550003", "ice.bind@flota.example", true, "clave2", 1)).getInt("id");
		APIICE.trackerBind(t, "[1,2]", id);
		APIICE.trackerBindPost(t, Arrays.asList(3), id);
		APIICE.trackerUnbind(t, "[2]", id);
		assertEquals(Arrays.asList(1, 3), ids(APIICE.subUserTrackers(t, id)));
		// After binding 1 and 2, adding 3 and removing 2, the list is [1, 3]; removing 3 through
		// the POST variant with a Java list leaves [1].
		APIICE.trackerUnbindPost(t, Arrays.asList(3), id);
		assertEquals(Arrays.asList(1), ids(APIICE.subUserTrackers(t, id)));
	}

	@Test
	public void account() {
		assertEquals("Transportes Demo", value(APIICE.getUserInfo(t)).getString("legal_name"));
		// This update must be the newest audit-log entry, so nothing may call the API between it
		// and the log read.
		APIICE.UpdateTrackersGroup(t, 1, "Carga pesada", "FF9800");
		JSONArray log = list(APIICE.GetAuditLog(t, "2000-01-01 00:00:00", "2100-01-01 00:00:00", 1000, 0));
		// The newest entry is taken as the last element of the returned list.
		assertEquals("tracker/group/update", log.getJSONObject(log.length() - 1).getString("action"));
	}

	@Test
	public void vehicles() {
		List<String> plates = new ArrayList<>();
		for (NavmiVeh v : APIICE.getTrackerInfo("1", t)) {
			plates.add(v.getRegistration());
		}
		assertEquals(Arrays.asList("C-101ABC", "C-202DEF"), plates);
		// Tag first and token second, as in getTrackerInfo above.
		assertEquals("2", APIICE.containsTag("2", t));
		ArrayList<NavmiVeh> all = APIICE.getAllTrackers(t);
		assertEquals("3", all.get(2).getUnitId());
		assertEquals(ids(APIICE.getVehicleList(t)), ids(APIICE.getTracker(t)));
		// Garage ids must be exactly 11, 12 and 13, in that order.
		assertEquals(Arrays.asList(11, 12, 13), ids(APIICE.getGarage(t)));
		assertEquals(Arrays.asList(1, 2), ids(APIICE.getServiceTaskList(t)));
	}

	@Test
	public void trackers() {
		String device = "ice-" + System.nanoTime();
		assertTrue(APIICE.InsertTracker(t, "Nuevo ICE", "2", "1", "gt06", "5550004", device));
		// The repeated device id must be refused with false.
		assertFalse(APIICE.InsertTracker(t, "Repetido", "2", "1", "gt06", "5550006", device));
		NavmiTracker added = null;
		// Scanned by device id; if nothing matches, added stays null and the label check throws
		// NullPointerException.
		for (NavmiTracker k : APIICE.getTrackers(t)) {
			if (device.equals(k.getDeviceId())) {
				added = k;
			}
		}
		assertEquals("Nuevo ICE", added.getLabel());
		// The new tracker's id locates it in getTrackerList, where its group_id must be 2.
		assertEquals(2, find(list(APIICE.getTrackerList(t)), added.getId()).getInt("group_id"));
	}

	@Test
	public void trackerGroups() {
		APIICE.asignTrackersGroup(t, 0, "[3]");
		assertEquals(0, find(list(APIICE.getTrackerList(t)), 3).getInt("group_id"));
		// Group 0 is checked first and then group 2, so tracker 3 finishes in group 2.
		APIICE.asignTrackersGroup(t, 2, "[3]");
		assertEquals(2, find(list(APIICE.getTrackerList(t)), 3).getInt("group_id"));
		APIICE.UpdateTrackersGroup(t, 2, "Livianos ICE", "00FF00");
		assertEquals("Livianos ICE", find(list(APIICE.getTrackerGroups(t)), 2).getString("title"));
	}

	@Test
	public void tags() {
		assertEquals("Refrigerado", find(list(APIICE.getTags(t)), 2).getString("name"));
		JSONArray tagged = value(APIICE.vehicleTags(t, 2)).getJSONArray("vehicle");
		assertEquals(1, tagged.length());
		assertEquals("C-202DEF", tagged.getJSONObject(0).getString("reg_number"));
	}

	@Test
	public void geofences() {
		// Creates circle ZonaICE with radius 250 on tag 2; after UpdateGeo, the listing is still
		// expected to show ZonaICE with buffer 250.
		assertTrue(APIICE.InsertGeo(t, "[2]", "circle", "ZonaICE", "Zona 4", 250, "14.2", "-90.3"));
		assertTrue(APIICE.UpdateGeo(t, "[2]", "circle", "ZonaICE2", "Zona 4", 260, "14.2", "-90.3"));
		NavmiGeo made = null;
		for (NavmiGeo g : APIICE.getAllGeoInfo(t)) {
			if ("ZonaICE".equals(g.getDescription())) {
				made = g;
			} else if ("32".equals(g.getId())) {
				// Polygon 32's vertex string must end with its last vertex, written longitude then
				// latitude.
				assertTrue(g.getAristas().endsWith(",-90.54321 14.12345"));
			}
		}
		assertEquals(250.0, made.getBufferValue(), 0);
		List<String> tagged = new ArrayList<>();
		for (NavmiGeo g : APIICE.getGeoInfo("2", t)) {
			// getGeoInfo takes the tag before the token; the circle centre 14.2, -90.3 appears as
			// POINT (-90.3 14.2), x before y.
			tagged.add(g.getGeometry().getString("Geometry"));
		}
		assertTrue(tagged.contains("POINT (-90.3 14.2)"));
		assertTrue(tagged.contains("POLYGON ((-90.56 14.61,-90.54 14.61,-90.54 14.59,-90.54321 14.12345))"));
		// One entry per vertex of the four-point polygon.
		assertEquals(4, list(APIICE.getGeoPolygon_Info("32", t)).length());
		// Ids are strings in NavmiGeo and must be parsed before deleting and looking up.
		APIICE.DeleteGeo(t, Integer.parseInt(made.getId()));
		assertNull(find(list(APIICE.getGeo(t)), Integer.parseInt(made.getId())));
	}

	@Test
	public void places() {
		assertEquals("Cliente Norte", find(list(APIICE.getPois(t)), 41).getString("label"));
		JSONObject place = new JSONObject().put("label", "Cliente ICE").put("location", new JSONObject().put("lat", 14.5).put("lng", -90.6));
		// CreatePoi takes the whole request as JSON with the token under hash, and replies with
		// the new id.
		int id = new JSONObject(APIICE.CreatePoi(new JSONObject().put("hash", t).put("place", place))).getInt("id");
		// put returns the same JSONObject, so the place sent here is the created one, now carrying
		// its id and a new label.
		APIICE.UpdatePoi(new JSONObject().put("hash", t).put("place", place.put("id", id).put("label", "Cliente ICE 2")));
		assertEquals("Cliente ICE 2", find(list(APIICE.getPlace(t)), id).getString("label"));
		// Deleted by int id with the token as a separate argument, unlike create and update.
		APIICE.DeletePoi(t, id);
		assertNull(find(list(APIICE.getPlace(t)), id));
	}

	@Test
	public void drivers() {
		assertEquals(Arrays.asList(21, 22), ids(APIICE.getEmployeeList(t)));
		NavmiDriver driver = APIICE.GetDriverName(t, 21);
		assertEquals("Ana López", driver.getConductor());
		assertEquals("KEY-0021", driver.getHardware_key());
		// employeeAssign takes the tracker before the employee: tracker 3 for employee 22, which
		// getDriverById must then report.
		APIICE.employeeAssign(t, 3, 22);
		assertEquals(3, value(APIICE.getDriverById(t, 22)).getInt("tracker_id"));
	}

	@Test
	public void tripsAndTracks() {
		JSONArray trips = list(APIICE.getTrip(t, "1", F, T));
		assertEquals(21, trips.getJSONObject(1).getInt("employee_id"));
		assertEquals(1, list(APIICE.getTripCost(t, "3")).length());
		assertEquals(51, list(APIICE.getTripDriver(t, "1", F, T)).getJSONObject(0).getInt("id"));
		assertEquals(92, list(APIICE.getTripByTracker(t, "1", F, T)).getJSONObject(0).getInt("max_speed"));
		assertEquals(4, list(APIICE.getTrackerRead(t, "2", F, T)).length());
		// Engine hours arrive as a bare number under value and are compared within 0.001.
		assertEquals(0.583, new JSONObject(APIICE.getEngine_hours(t, "1", F, T)).getDouble("value"), 0.001);
	}

	@Test
	public void eventHistory() {
		// The kind checks below compare sets, so event order and repeats are ignored.
		assertEquals(3, list(APIICE.getHistory(t, "2", F, T)).length());
		assertEquals("2024-03-05 14:00:00", list(APIICE.getHistory(t, 1, F, T, "track_start", false)).getJSONObject(0).getString("time"));
		Set<String> stops = Set.of("track_start", "track_end");
		assertEquals(stops, kinds(APIICE.getParadas(t, "3")));
		assertEquals(stops, kinds(APIICE.getParadasYesterdayToday(t, "3")));
		assertEquals(Set.of("inzone", "outzone"), kinds(APIICE.getTerminales(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(APIICE.getIdleEvents(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(APIICE.getIdleCustom(t, "1", F, T)));
		assertEquals(Set.of("harsh_driving"), kinds(APIICE.getExcepcion(t, "1", F, T)));
		assertEquals(Set.of("lowpower"), kinds(APIICE.getBatteryLow(t, "1", F, T)));
		assertEquals(Set.of("input_change"), kinds(APIICE.getInputsChange(t, "1", F, T)));
		assertEquals(Set.of("output_change"), kinds(APIICE.getOuputsChange(t, "1", F, T)));
		// Comma-separated ids, not a JSON array; two trackers give two entries.
		assertEquals(2, list(APIICE.getSpeed(t, "1,2", F, T)).length());
		assertEquals(Set.of("driver_changed"), kinds(APIICE.getDriver(t, 1, F, T)));
		assertEquals(Set.of("driver_changed"), kinds(APIICE.getDriverTrackerId(t, 1, F, T)));
		assertEquals(Set.of("sos"), kinds(APIICE.getSOS(t, "1", F, T)));
		// With this from value no SOS event may remain, which shows the start bound is applied.
		assertEquals(0, list(APIICE.getSOS(t, "1", "2024-03-05 00:00:00", T)).length());
		assertEquals(Set.of("inzone"), kinds(APIICE.getInzone(t, "1", F, T)));
		assertEquals(Set.of("outzone"), kinds(APIICE.getOutzone(t, "1", F, T)));
	}

	@Test
	public void liveState() {
		assertEquals(14.636, value(APIICE.getLastGPS(t, "1")).getDouble("lat"), 0);
		assertEquals("parked", value(APIICE.getState(t, "1")).getString("movement_status"));
		// getStates takes a JSON-array id list and returns each tracker's state under its id as a
		// key.
		assertEquals(14.595, value(APIICE.getStates(t, "[1,2]")).getJSONObject("2").getJSONObject("gps").getDouble("lat"), 0);
		// These replies are parsed directly because their value is an array or a number rather
		// than an object.
		assertEquals("[true,false]", new JSONObject(APIICE.getInputs(t, "1")).getJSONArray("value").toString());
		assertEquals(58.4, new JSONObject(APIICE.getFuel(t, "1")).getDouble("value"), 0);
		assertEquals(800, value(APIICE.getCanBus(t, "1")).getInt("rpm"));
		assertEquals(23.9, list(APIICE.getSensor(t, "1")).getJSONObject(0).getDouble("value"), 0);
	}

	@Test
	public void sensorsAndCounters() {
		assertTrue(APIICE.InsertTemp(t, "2", "metering", "temperature", "Temp ICE", "temp_in", "10", "1", "C", "custom"));
		// The sensor list for tracker 2 is plain text that must now contain the new sensor's name.
		assertTrue(APIICE.getTrackerSensor(t, 2).contains("Temp ICE"));
		JSONArray readings = list(APIICE.getSensor(t, "2"));
		assertEquals(238.0, readings.getJSONObject(readings.length() - 1).getDouble("value"), 0);
		assertTrue(APIICE.InsertCounter(t, "2", "odometer", "101"));
		// The odometer value is keyed by tracker id, so 101 is read under key 2.
		assertEquals(101.0, value(APIICE.getLastOdometer(t, "2")).getDouble("2"), 0);
	}

	@Test
	public void alertRules() {
		// All thirteen rule settings are passed as text, even the flag and the empty JSON array.
		assertTrue(APIICE.InsertAlert(t, "Alerta ICE", "Entrada", "31", "1", "inzone", "Entro", "Salio", "ops@flota.example",
				"5550005", "5550005", "ops@flota.example", "true", "[]"));
	}

	@Test
	public void reports() {
		// Each report call replies with an id, and read lets sheet fetch the finished report by
		// it.
		IntFunction<String> read = id -> APIICE.readReport(t, id);
		String plugin = "{\"speed_limit\": 60, \"plugin_id\": 82}";
		assertEquals(2, sheet(APIICE.reportSpeed(t, "1", "2024-03-04", "2024-03-05", 80), read).getJSONArray("speedings").length());
		assertEquals(1, sheet(APIICE.EcoEmployee(t, 21, "2024-03-04", "2024-03-05", 60), read).getInt("tracker_id"));
		assertEquals(1, sheet(APIICE.EcoEmployeeJSON(t, 21, "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(1, sheet(APIICE.EcoTracker(t, "2", "2024-03-04", "2024-03-05", 60), read).getJSONArray("speedings").length());
		assertEquals(2, sheet(APIICE.EcoTrackerJSON(t, "2", "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(2, sheet(APIICE.CanBusTrackerJSON(t, "2", "2024-03-04", "2024-03-05", "{\"plugin_id\": 9}"), read).getInt("tracker_id"));
		// GeoTrackerJSON takes raw plugin JSON like the other JSON variants.
		assertEquals(2, sheet(APIICE.GeoTrackerJSON(t, "2", "2024-03-04", "2024-03-05", "{\"plugin_id\": 8}"), read).getInt("tracker_id"));
		assertEquals(2, sheet(APIICE.tripReportAll(t, "1", "2024-03-04", "2024-03-05"), read).getJSONArray("tracks").length());
		// tripReport takes full date-times plus a daily window from 13:00:00 to 23:00:00; of the
		// two tracks tripReportAll finds for tracker 1, only one falls inside it.
		String trip = APIICE.tripReport(t, "1", "2024-03-04 00:00:00", "2024-03-05 23:59:59", "13:00:00", "23:00:00");
		assertEquals(1, sheet(trip, read).getJSONArray("tracks").length());
		int id = new JSONObject(trip).getInt("id");
		assertEquals(id, value(APIICE.getTripReport(t, id)).getInt("id"));
		APIICE.deleteReport(t, id);
		// A deleted report reads back as text starting with Error: 400, not as an exception.
		assertTrue(APIICE.readReport(t, id).startsWith("Error: 400"));
	}

	@Test
	public void tasksAndRoutes() {
		assertEquals(Arrays.asList(71), ids(APIICE.getTaskFilter(t, "1", "entrega")));
		assertTrue(ids(APIICE.getTask(t)).containsAll(Arrays.asList(71, 72, 73)));
		assertTrue(ids(APIICE.getRoute(t)).contains(81));
		// getRouteFilterDate filters by time alone; the ten-minute window must match only route
		// 81.
		assertEquals(Arrays.asList(81), ids(APIICE.getRouteFilterDate(t, "2024-03-05 14:10:00", "2024-03-05 14:20:00")));
		assertEquals(Arrays.asList(72, 73), ids(APIICE.getCheckpoint(t, "[72,73]")));
		assertEquals(Arrays.asList(91), ids(APIICE.listTemplate(t)));
		JSONObject route = new JSONObject().put("tracker_id", 2).put("label", "Ruta ICE").put("from", "2024-04-01 08:00:00").put("to", "2024-04-01 12:00:00");
		JSONArray checkpoints = new JSONArray().put(new JSONObject().put("label", "Parada 1")).put(new JSONObject().put("label", "Parada 2"));
		// Template 91 is attached to the created checkpoints; the second checkpoint's form must
		// name it.
		JSONObject made = new JSONObject(APIICE.createTaskRoute(t, route, checkpoints, 91));
		int checkpoint = made.getJSONArray("checkpoint_ids").getInt(1);
		assertEquals(91, value(APIICE.getTaskCheckpoint(t, "" + checkpoint)).getJSONObject("form").getInt("template_id"));
		int id = new JSONObject(APIICE.createTaskRoutePost(new JSONObject().put("hash", t).put("route", route).put("checkpoints", checkpoints))).getInt("id");
		// Only the status is sent for the update, keyed by the route id under route.
		APIICE.updateTaskRoutePost(new JSONObject().put("hash", t).put("route", new JSONObject().put("id", id).put("status", "done")));
		// Filtering tracker 2 by status done must return the updated route but not the one made by
		// createTaskRoute, whose status was never changed.
		List<Integer> done = ids(APIICE.getTaskRouteFilter(t, "2", "done", "2024-04-01 00:00:00", "2024-04-02 00:00:00"));
		assertTrue(done.contains(id) && !done.contains(made.getInt("id")));
		// deleteTaskRouteFilter takes the route id as text; afterwards getRoute must no longer
		// list it.
		APIICE.deleteTaskRouteFilter(t, "" + made.getInt("id"));
		assertFalse(ids(APIICE.getRoute(t)).contains(made.getInt("id")));
	}

	@Test
	public void mail() throws Exception {
		// No token is needed; the output must record the mail and a GET carrying the subject, with
		// its space encoded as %20.
		assertTrue(APIICE.SendMessage("ops@flota.example", "Aviso ICE", "Camion 1 en ruta"));
		assertTrue(output().contains("mail to ops@flota.example: Aviso ICE | Camion 1 en ruta"));
		assertTrue(output().contains("GET /injector/0/1/10000001,10000002,10000003/ops@flota.example/Aviso%20ICE/"));
	}
}
