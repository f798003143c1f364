/*
 * Runs the API class through every call group, from sign-in to mail, after Stub.start() and a
 * single shared sign-in. A write is confirmed by reading it back through a listing or lookup call,
 * and a delete by its absence. Fixed ids such as trackers 1 to 3, tag 2, polygon 32, employees 21
 * and 22 and template 91 must exist from the start. Stub's static helpers convert reply strings
 * into JSON objects and arrays, id lists and sets of event kinds.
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

public class APITest {

	private static String t;

	@BeforeClass
	public static void signIn() throws Exception {
		// Has to run before the first API call, which is the getToken on the next line.
		Stub.start();
		t = API.getToken(LOGIN, PASSWORD);
	}

	@Test
	public void signsIn() {
		assertEquals(LOGIN, value(API.getUserInfo(API.getToken(LOGIN, PASSWORD))).getString("login"));
		// Whichever sign-in call produced the token, getUserInfo must report the same login.
		assertEquals(LOGIN, value(API.getUserInfo(API.getTokenPost(LOGIN, PASSWORD))).getString("login"));
	}

	@Test
	public void adminPanel() throws Exception {
		String admin = API.getAdminToken();
		// The admin sign-in must leave no password parameter in the text that output() returns.
		assertFalse(output().contains("password=ADMIN"));
		assertTrue(API.panelTrackerList(admin).contains("860000000000003"));
		// sendCommand answers with the queue under "value", and the new command is expected last.
		JSONArray queue = new JSONObject(API.sendCommand(admin, "860000000000001", "getver", "text")).getJSONArray("value");
		assertEquals("getver", queue.getJSONObject(queue.length() - 1).getString("command"));
	}

	@Test
	public void dateWindows() throws Exception {
		Date now = now();
		// %20 encodes a space: the expected form is the day string, a space, then 00:00:00.
		assertEquals(DateTimeUtil.dateToDayString(now) + "%2000:00:00", API.getToday());
		assertEquals(DateTimeUtil.dateToDayString(DateTimeUtil.addDaysToDate(now, -1)) + "%2000:00:00", API.getYesterday());
		// With a time part included, any gap below 60000 from the expected date passes.
		assertTrue(offset(API.getTomorrow(1), DateTimeUtil.addDaysToDate(now, 1)) < 60000);
		// getHourConvert counts minutes: -15 equals -0.25 hours, and -1440 equals a day.
		assertTrue(offset(API.getHourConvert(-15), DateTimeUtil.addHoursToDate(now, -0.25)) < 60000);
		assertTrue(offset(API.getHourConvert(-1440), DateTimeUtil.addDaysToDate(now, -1)) < 60000);
	}

	@Test
	public void subUsers() {
		// A login unlike the one subUserTrackers creates, so this class never inserts the same
		// account twice.
		String login = "api.sub@flota.example";
		int id = new JSONObject(API.subUserInsert(t, "Marta", "Ruiz", "5550001", login, true, "clave1", 2)).getInt("id");
		// The edit must replace the last name. The group read back afterwards is whatever
		// security_group_id the edit left.
		API.subUserEdit(t, id, "Marta", "Ruiz Soto", "5550002", login, false, 1);
		JSONObject sub = find(list(API.subUserList(t)), id);
		assertEquals("Ruiz Soto", sub.getString("last_name"));
		// The stored group id is checked by resolving it to a label in securityGroup's list.
		assertEquals("Supervisores", find(list(API.securityGroup(t)), sub.getInt("security_group_id")).getString("label"));
		API.subUserDelete(t, id);
		// find returns null once the id is gone from the list.
		assertNull(find(list(API.subUserList(t)), id));
	}

	@Test
	public void subUserTrackers() {
		int id = new JSONObject(API.subUserInsert(t, "Pablo", "Mora", "5550003", "api.bind@flota.example", true, "clave2", 1)).getInt("id");
		// 1 and 2 are bound from a JSON-array string and 3 from a List, then 2 is unbound, so [1,
		// 3] is expected.
		API.trackerBind(t, "[1,2]", id);
		API.trackerBindPost(t, Arrays.asList(3), id);
		API.trackerUnbind(t, "[2]", id);
		assertEquals(Arrays.asList(1, 3), ids(API.subUserTrackers(t, id)));
	}

	@Test
	public void account() {
		assertEquals("Transportes Demo", value(API.getUserInfo(t)).getString("legal_name"));
		// Group 1 is used here and group 2 in trackerGroups, so the two tests never overwrite each
		// other's title.
		API.UpdateTrackersGroup(t, 1, "Carga pesada", "FF9800");
		// The wide window, limit 1000 and offset 0 keep the fresh entry on this page. Its action
		// is read from the last element.
		JSONArray log = list(API.GetAuditLog(t, "2000-01-01 00:00:00", "2100-01-01 00:00:00", 1000, 0));
		assertEquals("tracker/group/update", log.getJSONObject(log.length() - 1).getString("action"));
	}

	@Test
	public void vehicles() {
		List<String> plates = new ArrayList<>();
		for (NavmiVeh v : API.getTrackerInfo("1", t)) {
			plates.add(v.getRegistration());
		}
		assertEquals(Arrays.asList("C-101ABC", "C-202DEF"), plates);
		// containsTag answers with the tag id as text when the tag is found.
		assertEquals("2", API.containsTag("2", t));
		ArrayList<NavmiVeh> all = API.getAllTrackers(t);
		// Index 2 is tracker 3 only because the list is expected in id order.
		assertEquals("3", all.get(2).getUnitId());
		assertEquals(ids(API.getVehicleList(t)), ids(API.getTracker(t)));
		// The garage ids must come back as 11, 12, 13, in that order.
		assertEquals(Arrays.asList(11, 12, 13), ids(API.getGarage(t)));
		assertEquals(Arrays.asList(1, 2), ids(API.getServiceTaskList(t)));
	}

	@Test
	public void trackers() {
		// nanoTime makes the device id unique for each run.
		String device = "api-" + System.nanoTime();
		// The accented label must come back exactly as sent, as the check on the new tracker's
		// label shows.
		assertTrue(API.InsertTracker(t, "Camión 5", "2", "1", "gt06", "5550004", device));
		NavmiTracker added = null;
		// If the new device is not found, added stays null and getLabel throws.
		for (NavmiTracker k : API.getTrackers(t)) {
			if (device.equals(k.getDeviceId())) {
				added = k;
			}
		}
		assertEquals("Camión 5", added.getLabel());
		// The group "2" given to InsertTracker must show up as group_id 2.
		assertEquals(2, find(list(API.getTrackerList(t)), added.getId()).getInt("group_id"));
	}

	@Test
	public void trackerGroups() {
		// Setting group 0 and then 2 makes the test pass whatever group tracker 3 had before, and
		// leaves it in group 2.
		API.asignTrackersGroup(t, 0, "[3]");
		assertEquals(0, find(list(API.getTrackerList(t)), 3).getInt("group_id"));
		API.asignTrackersGroup(t, 2, "[3]");
		assertEquals(2, find(list(API.getTrackerList(t)), 3).getInt("group_id"));
		API.UpdateTrackersGroup(t, 2, "Livianos API", "00FF00");
		assertEquals("Livianos API", find(list(API.getTrackerGroups(t)), 2).getString("title"));
	}

	@Test
	public void tags() {
		assertEquals("Refrigerado", find(list(API.getTags(t)), 2).getString("name"));
		JSONArray tagged = value(API.vehicleTags(t, 2)).getJSONArray("vehicle");
		assertEquals(1, tagged.length());
		assertEquals("C-202DEF", tagged.getJSONObject(0).getString("reg_number"));
	}

	@Test
	public void geofences() {
		// Input is latitude then longitude. The WKT below prints longitude first, as POINT (-90.3
		// 14.2).
		assertTrue(API.InsertGeo(t, "[2]", "circle", "ZonaAPI", "Zona 4", 250, "14.2", "-90.3"));
		// Only the returned true checks this update: the loop still expects the first label and
		// radius 250.
		assertTrue(API.UpdateGeo(t, "[2]", "circle", "ZonaAPI2", "Zona 4", 260, "14.2", "-90.3"));
		NavmiGeo made = null;
		for (NavmiGeo g : API.getAllGeoInfo(t)) {
			if ("ZonaAPI".equals(g.getDescription())) {
				made = g;
			} else if ("32".equals(g.getId())) {
				// Polygon 32 lists vertices as "lng lat" pairs joined by commas, and this pair
				// must be the last.
				assertTrue(g.getAristas().endsWith(",-90.54321 14.12345"));
			}
		}
		assertEquals(250.0, made.getBufferValue(), 0);
		List<String> tagged = new ArrayList<>();
		for (NavmiGeo g : API.getGeoInfo("2", t)) {
			tagged.add(g.getGeometry().getString("Geometry"));
		}
		assertTrue(tagged.contains("POINT (-90.3 14.2)"));
		assertTrue(tagged.contains("POLYGON ((-90.56 14.61,-90.54 14.61,-90.54 14.59,-90.54321 14.12345))"));
		// Four entries are expected, one for each coordinate pair in polygon 32's WKT.
		assertEquals(4, list(API.getGeoPolygon_Info("32", t)).length());
		// NavmiGeo ids are Strings, so they are parsed before DeleteGeo and find.
		API.DeleteGeo(t, Integer.parseInt(made.getId()));
		assertNull(find(list(API.getGeo(t)), Integer.parseInt(made.getId())));
	}

	@Test
	public void places() {
		assertEquals("Cliente Norte", find(list(API.getPois(t)), 41).getString("label"));
		JSONObject place = new JSONObject().put("label", "Cliente API").put("location", new JSONObject().put("lat", 14.5).put("lng", -90.6));
		// CreatePoi and UpdatePoi take one JSON body that carries the token as "hash".
		int id = new JSONObject(API.CreatePoi(new JSONObject().put("hash", t).put("place", place))).getInt("id");
		// put returns the same JSONObject, so place keeps its location and gains the id and the
		// new label.
		API.UpdatePoi(new JSONObject().put("hash", t).put("place", place.put("id", id).put("label", "Cliente API 2")));
		// The update is checked through getPlace, a different call from getPois above.
		assertEquals("Cliente API 2", find(list(API.getPlace(t)), id).getString("label"));
		API.DeletePoi(t, id);
		assertNull(find(list(API.getPlace(t)), id));
	}

	@Test
	public void drivers() {
		assertEquals(Arrays.asList(21, 22), ids(API.getEmployeeList(t)));
		NavmiDriver driver = API.GetDriverName(t, 21);
		assertEquals("Ana López", driver.getConductor());
		assertEquals("KEY-0021", driver.getHardware_key());
		// The arguments are tracker 3, then employee 22, and tracker 3 is expected back as the
		// driver's tracker_id.
		API.employeeAssign(t, 3, 22);
		assertEquals(3, value(API.getDriverById(t, 22)).getInt("tracker_id"));
	}

	@Test
	public void tripsAndTracks() {
		// F and T, imported from Stub, bound every range query in this test and in eventHistory.
		JSONArray trips = list(API.getTrip(t, "1", F, T));
		assertEquals(21, trips.getJSONObject(1).getInt("employee_id"));
		assertEquals(1, list(API.getTripCost(t, "3")).length());
		assertEquals(51, list(API.getTripDriver(t, "1", F, T)).getJSONObject(0).getInt("id"));
		assertEquals(92, list(API.getTripByTracker(t, "1", F, T)).getJSONObject(0).getInt("max_speed"));
		assertEquals(4, list(API.getTrackerRead(t, "2", F, T)).length());
		// Engine hours come back as a fraction under "value", checked within 0.001.
		assertEquals(0.583, new JSONObject(API.getEngine_hours(t, "1", F, T)).getDouble("value"), 0.001);
		// trackList for tracker 1 must return ids 1 and 2 in that order.
		assertEquals(Arrays.asList(1, 2), ids(API.trackList(t, "1", F, T)));
	}

	@Test
	public void eventHistory() {
		assertEquals(3, list(API.getHistory(t, "2", F, T)).length());
		// The int-id overload filters by one event kind, and the track_start at index 0 must have
		// this time.
		assertEquals("2024-03-05 14:00:00", list(API.getHistory(t, 1, F, T, "track_start", false)).getJSONObject(0).getString("time"));
		Set<String> stops = Set.of("track_start", "track_end");
		// kinds turns each reply into a set of event kinds, so order and repeats are ignored.
		assertEquals(stops, kinds(API.getParadas(t, "3")));
		assertEquals(stops, kinds(API.getParadasYesterdayToday(t, "3")));
		assertEquals(Set.of("inzone", "outzone"), kinds(API.getTerminales(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(API.getIdleEvents(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(API.getIdleCustom(t, "1", F, T)));
		assertEquals(Set.of("harsh_driving"), kinds(API.getExcepcion(t, "1", F, T)));
		assertEquals(Set.of("lowpower"), kinds(API.getBatteryLow(t, "1", F, T)));
		assertEquals(Set.of("input_change"), kinds(API.getInputsChange(t, "1", F, T)));
		assertEquals(Set.of("output_change"), kinds(API.getOuputsChange(t, "1", F, T)));
		// This call takes comma-separated ids rather than a JSON array.
		assertEquals(2, list(API.getSpeed(t, "1,2", F, T)).length());
		assertEquals(Set.of("driver_changed"), kinds(API.getDriver(t, 1, F, T)));
		assertEquals(Set.of("driver_changed"), kinds(API.getDriverTrackerId(t, 1, F, T)));
		assertEquals(Set.of("sos"), kinds(API.getSOS(t, "1", F, T)));
		// Starting the window after the SOS event must yield an empty list.
		assertEquals(0, list(API.getSOS(t, "1", "2024-03-05 00:00:00", T)).length());
		assertEquals(Set.of("inzone"), kinds(API.getInzone(t, "1", F, T)));
		assertEquals(Set.of("outzone"), kinds(API.getOutzone(t, "1", F, T)));
	}

	@Test
	public void liveState() {
		assertEquals(14.636, value(API.getLastGPS(t, "1")).getDouble("lat"), 0);
		assertEquals("parked", value(API.getState(t, "1")).getString("movement_status"));
		// The reply object is keyed by tracker id as text, and each entry nests a gps block.
		assertEquals(14.595, value(API.getStates(t, "[1,2]")).getJSONObject("2").getJSONObject("gps").getDouble("lat"), 0);
		assertEquals("[true,false]", new JSONObject(API.getInputs(t, "1")).getJSONArray("value").toString());
		assertEquals(58.4, new JSONObject(API.getFuel(t, "1")).getDouble("value"), 0);
		assertEquals(800, value(API.getCanBus(t, "1")).getInt("rpm"));
		assertEquals(23.9, list(API.getSensor(t, "1")).getJSONObject(0).getDouble("value"), 0);
	}

	@Test
	public void sensorsAndCounters() {
		assertTrue(API.InsertTemp(t, "2", "metering", "temperature", "Temp API", "temp_in", "10", "1", "C", "custom"));
		// The sensor list is raw text, so contains finds the new label.
		assertTrue(API.getTrackerSensor(t, 2).contains("Temp API"));
		JSONArray readings = list(API.getSensor(t, "2"));
		// The last reading is treated as the newest, and it must be 238.0.
		assertEquals(238.0, readings.getJSONObject(readings.length() - 1).getDouble("value"), 0);
		assertTrue(API.InsertCounter(t, "2", "odometer", "101"));
		// The counter is read back as a number keyed by tracker id "2".
		assertEquals(101.0, value(API.getLastOdometer(t, "2")).getDouble("2"), 0);
	}

	@Test
	public void alertRules() {
		assertTrue(API.InsertAlert(t, "Alerta API", "Entrada", "31", "1", "inzone", "Entro", "Salio", "ops@flota.example",
				"5550005", "5550005", "ops@flota.example", "true", "[]"));
	}

	@Test
	public void reports() {
		// sheet combines a creation reply with this reader and yields the report body as a
		// JSONObject.
		IntFunction<String> read = id -> API.readReport(t, id);
		String plugin = "{\"speed_limit\": 60, \"plugin_id\": 82}";
		assertEquals(2, sheet(API.reportSpeed(t, "1", "2024-03-04", "2024-03-05", 80), read).getJSONArray("speedings").length());
		assertEquals(1, sheet(API.EcoEmployee(t, 21, "2024-03-04", "2024-03-05", 60), read).getInt("tracker_id"));
		assertEquals(1, sheet(API.EcoEmployeeJSON(t, 21, "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(1, sheet(API.EcoTracker(t, "2", "2024-03-04", "2024-03-05", 60), read).getJSONArray("speedings").length());
		assertEquals(2, sheet(API.EcoTrackerJSON(t, "2", "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(2, sheet(API.CanBusTrackerJSON(t, "2", "2024-03-04", "2024-03-05", "{\"plugin_id\": 9}"), read).getInt("tracker_id"));
		assertEquals(2, sheet(API.GeoTrackerJSON(t, "2", "2024-03-04", "2024-03-05", "{\"plugin_id\": 8}"), read).getInt("tracker_id"));
		// Tracker 1 has two tracks over the full days, and the 13:00–23:00 window on the next
		// lines keeps only one.
		assertEquals(2, sheet(API.tripReportAll(t, "1", "2024-03-04", "2024-03-05"), read).getJSONArray("tracks").length());
		String trip = API.tripReport(t, "1", "2024-03-04 00:00:00", "2024-03-05 23:59:59", "13:00:00", "23:00:00");
		assertEquals(1, sheet(trip, read).getJSONArray("tracks").length());
		// The id in the creation reply is reused for getTripReport and deleteReport.
		int id = new JSONObject(trip).getInt("id");
		assertEquals(id, value(API.getTripReport(t, id)).getInt("id"));
		API.deleteReport(t, id);
		// After deletion, readReport returns text starting "Error: 400" instead of throwing.
		assertTrue(API.readReport(t, id).startsWith("Error: 400"));
	}

	@Test
	public void tasksAndRoutes() {
		assertEquals(Arrays.asList(71), ids(API.getTaskFilter(t, "1", "entrega")));
		assertTrue(ids(API.getTask(t)).containsAll(Arrays.asList(71, 72, 73)));
		assertTrue(ids(API.getRoute(t)).contains(81));
		assertEquals(Arrays.asList(81), ids(API.getRouteFilterDate(t, "2024-03-05 14:10:00", "2024-03-05 14:20:00")));
		assertEquals(Arrays.asList(72, 73), ids(API.getCheckpoint(t, "[72,73]")));
		assertEquals(Arrays.asList(91), ids(API.listTemplate(t)));
		JSONObject route = new JSONObject().put("tracker_id", 2).put("label", "Ruta API").put("from", "2024-04-01 08:00:00").put("to", "2024-04-01 12:00:00");
		JSONArray checkpoints = new JSONArray().put(new JSONObject().put("label", "Parada 1")).put(new JSONObject().put("label", "Parada 2"));
		JSONObject made = new JSONObject(API.createTaskRoute(t, route, checkpoints, 91));
		// Index 1 is the second checkpoint. Its form must still name template 91.
		int checkpoint = made.getJSONArray("checkpoint_ids").getInt(1);
		assertEquals(91, value(API.getTaskCheckpoint(t, "" + checkpoint)).getJSONObject("form").getInt("template_id"));
		int id = new JSONObject(API.createTaskRoutePost(new JSONObject().put("hash", t).put("route", route).put("checkpoints", checkpoints))).getInt("id");
		API.updateTaskRoutePost(new JSONObject().put("hash", t).put("route", new JSONObject().put("id", id).put("status", "done")));
		List<Integer> done = ids(API.getTaskRouteFilter(t, "2", "done", "2024-04-01 00:00:00", "2024-04-02 00:00:00"));
		// Only the route updated to done may match the done filter for tracker 2 in that window.
		assertTrue(done.contains(id) && !done.contains(made.getInt("id")));
		API.deleteTaskRouteFilter(t, "" + made.getInt("id"));
		// Deleting by id string must drop the first route from getRoute.
		assertFalse(ids(API.getRoute(t)).contains(made.getInt("id")));
	}

	@Test
	public void mail() throws Exception {
		assertTrue(API.SendMessage("ops@flota.example", "Aviso API", "Camion 1 en ruta"));
		// output() must hold the mail line and the GET path, with the subject's space encoded as
		// %20.
		assertTrue(output().contains("mail to ops@flota.example: Aviso API | Camion 1 en ruta"));
		assertTrue(output().contains("GET /injector/0/1/61066441,61748998,60691589/ops@flota.example/Aviso%20API/"));
	}
}
