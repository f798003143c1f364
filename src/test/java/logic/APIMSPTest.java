/*
 * Checks APIServerMate one call at a time after Stub.start() runs once for the class. A single
 * sign-in token is shared by every test. Most writes are proven by a later read through a
 * different call, not by the write's own reply. The assertions depend on records being present
 * from the start, such as trackers 1 to 3, tag 2, polygon 32, employee 21 and template 91. Helpers
 * imported statically from Stub turn raw reply strings into JSONObjects, JSONArrays, id lists and
 * sets of event kinds.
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

public class APIMSPTest {

	private static String t;

	@BeforeClass
	public static void signIn() throws Exception {
		// Must run before any APIMSP call, because getToken on the next line already needs an
		// answer.
		Stub.start();
		t = APIMSP.getToken(LOGIN, PASSWORD);
	}

	@Test
	public void signsIn() {
		// getToken and getTokenPost must each return a token that getUserInfo accepts for the same
		// login.
		assertEquals(LOGIN, value(APIMSP.getUserInfo(APIMSP.getToken(LOGIN, PASSWORD))).getString("login"));
		assertEquals(LOGIN, value(APIMSP.getUserInfo(APIMSP.getTokenPost(LOGIN, PASSWORD))).getString("login"));
	}

	@Test
	public void adminPanel() throws Exception {
		String admin = APIMSP.getAdminToken();
		// The admin sign-in must not leave its password parameter in the text that output()
		// returns.
		assertFalse(output().contains("password=ADMIN"));
		assertTrue(APIMSP.panelTrackerList(admin).contains("860000000000003"));
		// sendCommand replies with the whole command queue under "value". The new command is
		// expected at the tail, which checks that it was appended.
		JSONArray queue = new JSONObject(APIMSP.sendCommand(admin, "860000000000001", "getver", "text")).getJSONArray("value");
		assertEquals("getver", queue.getJSONObject(queue.length() - 1).getString("command"));
	}

	@Test
	public void dateWindows() throws Exception {
		Date now = now();
		// "%20" is a URL-encoded space, so a day string D is expected as D%2000:00:00, meaning
		// midnight of that day.
		assertEquals(DateTimeUtil.dateToDayString(now) + "%2000:00:00", APIMSP.getToday());
		assertEquals(DateTimeUtil.dateToDayString(DateTimeUtil.addDaysToDate(now, -1)) + "%2000:00:00", APIMSP.getYesterday());
		// These results carry a time of day, so they are compared within 60000 of the expected
		// date rather than exactly. The margin covers time passing after now().
		assertTrue(offset(APIMSP.getTomorrow(1), DateTimeUtil.addDaysToDate(now, 1)) < 60000);
		// getHourConvert takes minutes: -15 matches -0.25 hours, and -1440 matches one day back.
		assertTrue(offset(APIMSP.getHourConvert(-15), DateTimeUtil.addHoursToDate(now, -0.25)) < 60000);
		assertTrue(offset(APIMSP.getHourConvert(-1440), DateTimeUtil.addDaysToDate(now, -1)) < 60000);
	}

	@Test
	public void subUsers() {
		// This login differs from the one subUserTrackers creates, so the two inserts in this
		// class never target the same account.
		String login = "msp.sub@flota.example";
		// The '#' in the password and the '&' in the later last name have special meaning in URLs.
		// The sign-in and the read-back show that both arrive intact.
		int id = new JSONObject(APIMSP.subUserInsert(t, "Marta", "Ruiz", "5550001", login, true, "clave#1", 2)).getInt("id");
		assertTrue(APIMSP.getToken(login, "clave#1").matches("\\w+"));
		APIMSP.subUserEdit(t, id, "Marta", "Ruiz & Soto", "5550002", login, false, 1);
		JSONObject sub = find(list(APIMSP.subUserList(t)), id);
		assertEquals("Ruiz & Soto", sub.getString("last_name"));
		// The sub-user's security_group_id is resolved through securityGroup, which checks the
		// link between the two lists and not just the number.
		assertEquals("Supervisores", find(list(APIMSP.securityGroup(t)), sub.getInt("security_group_id")).getString("label"));
		APIMSP.subUserDelete(t, id);
		// find yields null when no entry has the id, and that is how the delete is confirmed.
		assertNull(find(list(APIMSP.subUserList(t)), id));
	}

	@Test
	public void subUserTrackers() {
		int id = new JSONObject(APIMSP.subUserInsert(t, "Pablo", "Mora", "5550003", "msp.bind@flota.example", true, "clave2", 1)).getInt("id");
		// Binds trackers 1 and 2 from a JSON-array string, adds 3 from a List, then removes 2. The
		// expected result is [1, 3], in that order.
		APIMSP.trackerBind(t, "[1,2]", id);
		APIMSP.trackerBindPost(t, Arrays.asList(3), id);
		APIMSP.trackerUnbind(t, "[2]", id);
		assertEquals(Arrays.asList(1, 3), ids(APIMSP.subUserTrackers(t, id)));
		APIMSP.trackerUnbindPost(t, Arrays.asList(3), id);
		assertEquals(Arrays.asList(1), ids(APIMSP.subUserTrackers(t, id)));
	}

	@Test
	public void account() {
		assertEquals("Transportes Demo", value(APIMSP.getUserInfo(t)).getString("legal_name"));
		// Group 1 is renamed here, while trackerGroups renames group 2, so the two tests never
		// overwrite each other's title.
		APIMSP.UpdateTrackersGroup(t, 1, "Carga pesada", "FF9800");
		// A wide window, limit 1000 and offset 0 keep the newest entry on this page. The test
		// treats the last element as the most recent action.
		JSONArray log = list(APIMSP.GetAuditLog(t, "2000-01-01 00:00:00", "2100-01-01 00:00:00", 1000, 0));
		assertEquals("tracker/group/update", log.getJSONObject(log.length() - 1).getString("action"));
	}

	@Test
	public void vehicles() {
		List<String> plates = new ArrayList<>();
		for (NavmiVeh v : APIMSP.getTrackerInfo("1", t)) {
			plates.add(v.getRegistration());
		}
		assertEquals(Arrays.asList("C-101ABC", "C-202DEF"), plates);
		assertEquals("2", APIMSP.containsTag("2", t));
		ArrayList<NavmiVeh> all = APIMSP.getAllTrackers(t);
		// Relies on getAllTrackers returning trackers in id order, so that index 2 is tracker 3.
		assertEquals("3", all.get(2).getUnitId());
		assertEquals(ids(APIMSP.getVehicleList(t)), ids(APIMSP.getTracker(t)));
		assertEquals(Arrays.asList(11, 12, 13), ids(APIMSP.getGarage(t)));
		assertEquals(Arrays.asList(1, 2), ids(APIMSP.getServiceTaskList(t)));
	}

	@Test
	public void trackers() {
		// nanoTime makes the device id new on every run, so the first insert cannot clash with a
		// device already registered.
		String device = "msp-" + System.nanoTime();
		assertTrue(APIMSP.InsertTracker(t, "Nuevo MSP", "2", "1", "gt06", "5550004", device));
		// A second insert with the same device id must return false, even with a different label
		// and phone.
		assertFalse(APIMSP.InsertTracker(t, "Repetido", "2", "1", "gt06", "5550006", device));
		NavmiTracker added = null;
		// If no tracker has the new device id, added stays null and the next line throws, which
		// fails the test.
		for (NavmiTracker k : APIMSP.getTrackers(t)) {
			if (device.equals(k.getDeviceId())) {
				added = k;
			}
		}
		assertEquals("Nuevo MSP", added.getLabel());
		assertEquals(2, find(list(APIMSP.getTrackerList(t)), added.getId()).getInt("group_id"));
	}

	@Test
	public void trackerGroups() {
		// Moving tracker 3 to group 0 and then to 2 makes the check independent of its earlier
		// group, and leaves it in group 2.
		APIMSP.asignTrackersGroup(t, 0, "[3]");
		assertEquals(0, find(list(APIMSP.getTrackerList(t)), 3).getInt("group_id"));
		APIMSP.asignTrackersGroup(t, 2, "[3]");
		assertEquals(2, find(list(APIMSP.getTrackerList(t)), 3).getInt("group_id"));
		APIMSP.UpdateTrackersGroup(t, 2, "Livianos MSP", "00FF00");
		assertEquals("Livianos MSP", find(list(APIMSP.getTrackerGroups(t)), 2).getString("title"));
	}

	@Test
	public void tags() {
		assertEquals("Refrigerado", find(list(APIMSP.getTags(t)), 2).getString("name"));
		JSONArray tagged = value(APIMSP.vehicleTags(t, 2)).getJSONArray("vehicle");
		assertEquals(1, tagged.length());
		assertEquals("C-202DEF", tagged.getJSONObject(0).getString("reg_number"));
	}

	@Test
	public void geofences() {
		// Latitude goes in before longitude (14.2, -90.3). The WKT read back lists x before y,
		// which gives POINT (-90.3 14.2).
		assertTrue(APIMSP.InsertGeo(t, "[2]", "circle", "ZonaMSP", "Zona 4", 250, "14.2", "-90.3"));
		// Only the return value checks this update: the loop below still finds the inserted zone
		// under its first label, with radius 250.
		assertTrue(APIMSP.UpdateGeo(t, "[2]", "circle", "ZonaMSP2", "Zona 4", 260, "14.2", "-90.3"));
		NavmiGeo made = null;
		for (NavmiGeo g : APIMSP.getAllGeoInfo(t)) {
			if ("ZonaMSP".equals(g.getDescription())) {
				made = g;
			} else if ("32".equals(g.getId())) {
				assertTrue(g.getAristas().endsWith(",-90.54321 14.12345"));
			}
		}
		assertEquals(250.0, made.getBufferValue(), 0);
		List<String> tagged = new ArrayList<>();
		for (NavmiGeo g : APIMSP.getGeoInfo("2", t)) {
			tagged.add(g.getGeometry().getString("Geometry"));
		}
		assertTrue(tagged.contains("POINT (-90.3 14.2)"));
		assertTrue(tagged.contains("POLYGON ((-90.56 14.61,-90.54 14.61,-90.54 14.59,-90.54321 14.12345))"));
		// Four entries are expected, matching the four coordinate pairs in polygon 32's WKT.
		assertEquals(4, list(APIMSP.getGeoPolygon_Info("32", t)).length());
		APIMSP.DeleteGeo(t, Integer.parseInt(made.getId()));
		assertNull(find(list(APIMSP.getGeo(t)), Integer.parseInt(made.getId())));
	}

	@Test
	public void places() {
		assertEquals("Cliente Norte", find(list(APIMSP.getPois(t)), 41).getString("label"));
		JSONObject place = new JSONObject().put("label", "Cliente MSP").put("location", new JSONObject().put("lat", 14.5).put("lng", -90.6));
		// CreatePoi and UpdatePoi take a single JSON body with the token under "hash", instead of
		// a separate token argument.
		int id = new JSONObject(APIMSP.CreatePoi(new JSONObject().put("hash", t).put("place", place))).getInt("id");
		// In org.json, put returns the same object, so place gains the new id and label while
		// keeping its location.
		APIMSP.UpdatePoi(new JSONObject().put("hash", t).put("place", place.put("id", id).put("label", "Cliente MSP 2")));
		assertEquals("Cliente MSP 2", find(list(APIMSP.getPlace(t)), id).getString("label"));
		APIMSP.DeletePoi(t, id);
		assertNull(find(list(APIMSP.getPlace(t)), id));
	}

	@Test
	public void drivers() {
		assertEquals(Arrays.asList(21, 22), ids(APIMSP.getEmployeeList(t)));
		NavmiDriver driver = APIMSP.GetDriverName(t, 21);
		assertEquals("Ana López", driver.getConductor());
		assertEquals("KEY-0021", driver.getHardware_key());
		// The argument order is tracker, then employee: tracker 3 is assigned to employee 22 and
		// read back as its tracker_id.
		APIMSP.employeeAssign(t, 3, 22);
		assertEquals(3, value(APIMSP.getDriverById(t, 22)).getInt("tracker_id"));
	}

	@Test
	public void tripsAndTracks() {
		// F and T come from Stub and bound the time window for every range query here and in
		// eventHistory.
		JSONArray trips = list(APIMSP.getTrip(t, "1", F, T));
		assertEquals(21, trips.getJSONObject(1).getInt("employee_id"));
		assertEquals(1, list(APIMSP.getTripCost(t, "3")).length());
		assertEquals(51, list(APIMSP.getTripDriver(t, "1", F, T)).getJSONObject(0).getInt("id"));
		assertEquals(92, list(APIMSP.getTripByTracker(t, "1", F, T)).getJSONObject(0).getInt("max_speed"));
		assertEquals(4, list(APIMSP.getTrackerRead(t, "2", F, T)).length());
		assertEquals(0.583, new JSONObject(APIMSP.getEngine_hours(t, "1", F, T)).getDouble("value"), 0.001);
	}

	@Test
	public void eventHistory() {
		assertEquals(3, list(APIMSP.getHistory(t, "2", F, T)).length());
		assertEquals("2024-03-05 14:00:00", list(APIMSP.getHistory(t, 1, F, T, "track_start", false)).getJSONObject(0).getString("time"));
		Set<String> stops = Set.of("track_start", "track_end");
		// kinds reduces a reply to its set of event kinds, so order and repeated events do not
		// matter.
		assertEquals(stops, kinds(APIMSP.getParadas(t, "3")));
		assertEquals(stops, kinds(APIMSP.getParadasYesterdayToday(t, "3")));
		assertEquals(Set.of("inzone", "outzone"), kinds(APIMSP.getTerminales(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(APIMSP.getIdleEvents(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(APIMSP.getIdleCustom(t, "1", F, T)));
		assertEquals(Set.of("harsh_driving"), kinds(APIMSP.getExcepcion(t, "1", F, T)));
		assertEquals(Set.of("lowpower"), kinds(APIMSP.getBatteryLow(t, "1", F, T)));
		assertEquals(Set.of("input_change"), kinds(APIMSP.getInputsChange(t, "1", F, T)));
		assertEquals(Set.of("output_change"), kinds(APIMSP.getOuputsChange(t, "1", F, T)));
		assertEquals(2, list(APIMSP.getSpeed(t, "1,2", F, T)).length());
		assertEquals(Set.of("driver_changed"), kinds(APIMSP.getDriver(t, 1, F, T)));
		assertEquals(Set.of("driver_changed"), kinds(APIMSP.getDriverTrackerId(t, 1, F, T)));
		assertEquals(Set.of("sos"), kinds(APIMSP.getSOS(t, "1", F, T)));
		// Moving the start of the window past the SOS event must empty the reply, which shows the
		// from bound is applied.
		assertEquals(0, list(APIMSP.getSOS(t, "1", "2024-03-05 00:00:00", T)).length());
		assertEquals(Set.of("inzone"), kinds(APIMSP.getInzone(t, "1", F, T)));
		assertEquals(Set.of("outzone"), kinds(APIMSP.getOutzone(t, "1", F, T)));
	}

	@Test
	public void liveState() {
		assertEquals(14.636, value(APIMSP.getLastGPS(t, "1")).getDouble("lat"), 0);
		assertEquals("parked", value(APIMSP.getState(t, "1")).getString("movement_status"));
		// Ids go in as a JSON-array string, and the reply is an object keyed by each id as text,
		// here "2".
		assertEquals(14.595, value(APIMSP.getStates(t, "[1,2]")).getJSONObject("2").getJSONObject("gps").getDouble("lat"), 0);
		assertEquals("[true,false]", new JSONObject(APIMSP.getInputs(t, "1")).getJSONArray("value").toString());
		assertEquals(58.4, new JSONObject(APIMSP.getFuel(t, "1")).getDouble("value"), 0);
		assertEquals(800, value(APIMSP.getCanBus(t, "1")).getInt("rpm"));
		assertEquals(23.9, list(APIMSP.getSensor(t, "1")).getJSONObject(0).getDouble("value"), 0);
	}

	@Test
	public void sensorsAndCounters() {
		assertTrue(APIMSP.InsertTemp(t, "2", "metering", "temperature", "Temp MSP", "temp_in", "10", "1", "C", "custom"));
		assertTrue(APIMSP.getTrackerSensor(t, 2).contains("Temp MSP"));
		JSONArray readings = list(APIMSP.getSensor(t, "2"));
		assertEquals(238.0, readings.getJSONObject(readings.length() - 1).getDouble("value"), 0);
		// The counter value "101" comes back as a number keyed by the tracker id "2".
		assertTrue(APIMSP.InsertCounter(t, "2", "odometer", "101"));
		assertEquals(101.0, value(APIMSP.getLastOdometer(t, "2")).getDouble("2"), 0);
	}

	@Test
	public void alertRules() {
		assertTrue(APIMSP.InsertAlert(t, "Alerta MSP", "Entrada", "31", "1", "inzone", "Entro", "Salio", "ops@flota.example",
				"5550005", "5550005", "ops@flota.example", "true", "[]"));
	}

	@Test
	public void reports() {
		// sheet takes a create-report reply plus this reader of a report by id, and yields the
		// report content as a JSONObject.
		IntFunction<String> read = id -> APIMSP.readReport(t, id);
		String plugin = "{\"speed_limit\": 60, \"plugin_id\": 82}";
		assertEquals(2, sheet(APIMSP.reportSpeed(t, "1", "2024-03-04", "2024-03-05", 80), read).getJSONArray("speedings").length());
		assertEquals(1, sheet(APIMSP.EcoEmployee(t, 21, "2024-03-04", "2024-03-05", 60), read).getInt("tracker_id"));
		assertEquals(1, sheet(APIMSP.EcoEmployeeJSON(t, 21, "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(1, sheet(APIMSP.EcoTracker(t, "2", "2024-03-04", "2024-03-05", 60), read).getJSONArray("speedings").length());
		assertEquals(2, sheet(APIMSP.EcoTrackerJSON(t, "2", "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(2, sheet(APIMSP.CanBusTrackerJSON(t, "2", "2024-03-04", "2024-03-05", "{\"plugin_id\": 9}"), read).getInt("tracker_id"));
		assertEquals(2, sheet(APIMSP.GeoTrackerJSON(t, "2", "2024-03-04", "2024-03-05", "{\"plugin_id\": 8}"), read).getInt("tracker_id"));
		// Over the same days, tracker 1 gives two tracks for the whole day but only one when
		// limited to 13:00–23:00, so the time-of-day window drops a track.
		assertEquals(2, sheet(APIMSP.tripReportAll(t, "1", "2024-03-04", "2024-03-05"), read).getJSONArray("tracks").length());
		String trip = APIMSP.tripReport(t, "1", "2024-03-04 00:00:00", "2024-03-05 23:59:59", "13:00:00", "23:00:00");
		assertEquals(1, sheet(trip, read).getJSONArray("tracks").length());
		int id = new JSONObject(trip).getInt("id");
		assertEquals(id, value(APIMSP.getTripReport(t, id)).getInt("id"));
		APIMSP.deleteReport(t, id);
		// After deletion, readReport returns error text starting "Error: 400" rather than
		// throwing.
		assertTrue(APIMSP.readReport(t, id).startsWith("Error: 400"));
	}

	@Test
	public void tasksAndRoutes() {
		assertEquals(Arrays.asList(71), ids(APIMSP.getTaskFilter(t, "1", "entrega")));
		assertTrue(ids(APIMSP.getTask(t)).containsAll(Arrays.asList(71, 72, 73)));
		assertTrue(ids(APIMSP.getRoute(t)).contains(81));
		assertEquals(Arrays.asList(81), ids(APIMSP.getRouteFilterDate(t, "2024-03-05 14:10:00", "2024-03-05 14:20:00")));
		assertEquals(Arrays.asList(72, 73), ids(APIMSP.getCheckpoint(t, "[72,73]")));
		assertEquals(Arrays.asList(91), ids(APIMSP.listTemplate(t)));
		JSONObject route = new JSONObject().put("tracker_id", 2).put("label", "Ruta MSP").put("from", "2024-04-01 08:00:00").put("to", "2024-04-01 12:00:00");
		JSONArray checkpoints = new JSONArray().put(new JSONObject().put("label", "Parada 1")).put(new JSONObject().put("label", "Parada 2"));
		JSONObject made = new JSONObject(APIMSP.createTaskRoute(t, route, checkpoints, 91));
		// Index 1 is the second checkpoint. Its form must still carry template 91, so the template
		// reaches every checkpoint, not only the first.
		int checkpoint = made.getJSONArray("checkpoint_ids").getInt(1);
		assertEquals(91, value(APIMSP.getTaskCheckpoint(t, "" + checkpoint)).getJSONObject("form").getInt("template_id"));
		int id = new JSONObject(APIMSP.createTaskRoutePost(new JSONObject().put("hash", t).put("route", route).put("checkpoints", checkpoints))).getInt("id");
		APIMSP.updateTaskRoutePost(new JSONObject().put("hash", t).put("route", new JSONObject().put("id", id).put("status", "done")));
		List<Integer> done = ids(APIMSP.getTaskRouteFilter(t, "2", "done", "2024-04-01 00:00:00", "2024-04-02 00:00:00"));
		// Only the route marked done matches the done filter for tracker 2. The first route was
		// never updated, so it must not match.
		assertTrue(done.contains(id) && !done.contains(made.getInt("id")));
		APIMSP.deleteTaskRouteFilter(t, "" + made.getInt("id"));
		assertFalse(ids(APIMSP.getRoute(t)).contains(made.getInt("id")));
	}

	@Test
	public void mail() throws Exception {
		assertTrue(APIMSP.SendMessage("ops@flota.example", "Aviso MSP", "Camion 1 en ruta"));
		// output() must show both the mail line and the GET request path. The subject appears
		// there with its space encoded as %20.
		assertTrue(output().contains("mail to ops@flota.example: Aviso MSP | Camion 1 en ruta"));
		assertTrue(output().contains("GET /injector/0/1/61066441,61748998,60691589/ops@flota.example/Aviso%20MSP/"));
	}
}
