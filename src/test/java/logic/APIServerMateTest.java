/*
 * Drives APIServerMate through sign-in, account data, trackers, geofences, events, reports and
 * routes. Stub.start() runs once, and one token is kept for the whole class. Each test checks its
 * effect through a listing call rather than trusting the reply of the write. Expected values are
 * fixed ids and labels, so the records they name must exist before the first test. The statically
 * imported Stub helpers parse replies into JSON, id lists and event-kind sets for comparison.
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

public class APIServerMateTest {

	private static String t;

	@BeforeClass
	public static void signIn() throws Exception {
		// Runs before any APIServerMate call, including the sign-in just below.
		Stub.start();
		t = APIServerMate.getToken(LOGIN, PASSWORD);
	}

	@Test
	public void signsIn() {
		// Tokens from both sign-in calls must lead getUserInfo back to the same login.
		assertEquals(LOGIN, value(APIServerMate.getUserInfo(APIServerMate.getToken(LOGIN, PASSWORD))).getString("login"));
		assertEquals(LOGIN, value(APIServerMate.getUserInfo(APIServerMate.getTokenPost(LOGIN, PASSWORD))).getString("login"));
	}

	@Test
	public void adminPanel() throws Exception {
		String admin = APIServerMate.getAdminToken();
		// The admin password parameter must never appear in the text that output() collects.
		assertFalse(output().contains("password=ADMIN"));
		assertTrue(APIServerMate.panelTrackerList(admin).contains("860000000000003"));
		// The reply holds the device's command queue under "value". The test expects "getver" in
		// the last slot.
		JSONArray queue = new JSONObject(APIServerMate.sendCommand(admin, "860000000000001", "getver", "text")).getJSONArray("value");
		assertEquals("getver", queue.getJSONObject(queue.length() - 1).getString("command"));
	}

	@Test
	public void dateWindows() throws Exception {
		Date now = now();
		// The expected string is the day, an encoded space (%20), then 00:00:00: midnight of
		// today, and of yesterday on the next line.
		assertEquals(DateTimeUtil.dateToDayString(now) + "%2000:00:00", APIServerMate.getToday());
		assertEquals(DateTimeUtil.dateToDayString(DateTimeUtil.addDaysToDate(now, -1)) + "%2000:00:00", APIServerMate.getYesterday());
		// A time of day is included here, so a gap below 60000 from the computed date is accepted.
		assertTrue(offset(APIServerMate.getTomorrow(1), DateTimeUtil.addDaysToDate(now, 1)) < 60000);
		// The argument is in minutes: -15 lines up with a quarter hour back, and -1440 with a full
		// day back.
		assertTrue(offset(APIServerMate.getHourConvert(-15), DateTimeUtil.addHoursToDate(now, -0.25)) < 60000);
		assertTrue(offset(APIServerMate.getHourConvert(-1440), DateTimeUtil.addDaysToDate(now, -1)) < 60000);
	}

	@Test
	public void subUsers() {
		String login = "servermate.sub@flota.example";
		// The password holds '#' and the edit below puts '&' in the last name. Both are reserved
		// in URLs, and the reads afterwards must show them unchanged.
		int id = new JSONObject(APIServerMate.subUserInsert(t, "Marta", "Ruiz", "5550001", login, true, "clave#1", 2)).getInt("id");
		// The new sub-user can sign in straight away, and the token must contain only word
		// characters.
		assertTrue(APIServerMate.getToken(login, "clave#1").matches("\\w+"));
		APIServerMate.subUserEdit(t, id, "Marta", "Ruiz & Soto", "5550002", login, false, 1);
		JSONObject sub = find(list(APIServerMate.subUserList(t)), id);
		assertEquals("Ruiz & Soto", sub.getString("last_name"));
		// The group id stored on the sub-user must resolve in securityGroup's list to the expected
		// label.
		assertEquals("Supervisores", find(list(APIServerMate.securityGroup(t)), sub.getInt("security_group_id")).getString("label"));
		APIServerMate.subUserDelete(t, id);
		// A null from find means no listed sub-user still has this id.
		assertNull(find(list(APIServerMate.subUserList(t)), id));
	}

	@Test
	public void subUserTrackers() {
		int id = new JSONObject(APIServerMate.subUserInsert(t, "Pablo", "Mora", "5550003", "servermate.bind@flota.example", true, "clave2", 1)).getInt("id");
		// The string form and the List form both bind trackers. After 1, 2 and 3 are bound and 2
		// is removed, [1, 3] must remain.
		APIServerMate.trackerBind(t, "[1,2]", id);
		APIServerMate.trackerBindPost(t, Arrays.asList(3), id);
		APIServerMate.trackerUnbind(t, "[2]", id);
		assertEquals(Arrays.asList(1, 3), ids(APIServerMate.subUserTrackers(t, id)));
	}

	@Test
	public void account() {
		assertEquals("Transportes Demo", value(APIServerMate.getUserInfo(t)).getString("legal_name"));
	}

	@Test
	public void vehicles() {
		List<String> plates = new ArrayList<>();
		for (NavmiVeh v : APIServerMate.getTrackerInfo("1", t)) {
			plates.add(v.getRegistration());
		}
		assertEquals(Arrays.asList("C-101ABC", "C-202DEF"), plates);
		// containsTag answers with the tag id itself when tag 2 is found.
		assertEquals("2", APIServerMate.containsTag("2", t));
		ArrayList<NavmiVeh> all = APIServerMate.getAllTrackers(t);
		// Index 2 holds tracker 3 only while getAllTrackers keeps ascending id order.
		assertEquals("3", all.get(2).getUnitId());
		// Both calls must list the same tracker ids in the same order.
		assertEquals(ids(APIServerMate.getVehicleList(t)), ids(APIServerMate.getTracker(t)));
		assertEquals(Arrays.asList(1, 2), ids(APIServerMate.getServiceTaskList(t)));
	}

	@Test
	public void trackers() {
		// nanoTime keeps the device id unused on every run.
		String device = "servermate-" + System.nanoTime();
		assertTrue(APIServerMate.InsertTracker(t, "Nuevo ServerMate", "2", "1", "gt06", "5550004", device));
		// Reusing a device id must be refused with false.
		assertFalse(APIServerMate.InsertTracker(t, "Repetido", "2", "1", "gt06", "5550006", device));
		NavmiTracker added = null;
		// added stays null if the new device is missing, and then getLabel throws.
		for (NavmiTracker k : APIServerMate.getTrackers(t)) {
			if (device.equals(k.getDeviceId())) {
				added = k;
			}
		}
		assertEquals("Nuevo ServerMate", added.getLabel());
		assertEquals(2, find(list(APIServerMate.getTrackerList(t)), added.getId()).getInt("group_id"));
	}

	@Test
	public void trackerGroups() {
		// Setting group 0 before group 2 makes the result hold whatever group tracker 3 had
		// before.
		APIServerMate.asignTrackersGroup(t, 0, "[3]");
		assertEquals(0, find(list(APIServerMate.getTrackerList(t)), 3).getInt("group_id"));
		APIServerMate.asignTrackersGroup(t, 2, "[3]");
		assertEquals(2, find(list(APIServerMate.getTrackerList(t)), 3).getInt("group_id"));
		// The new title is read back through getTrackerGroups, not through the update's reply.
		APIServerMate.UpdateTrackersGroup(t, 2, "Livianos ServerMate", "00FF00");
		assertEquals("Livianos ServerMate", find(list(APIServerMate.getTrackerGroups(t)), 2).getString("title"));
	}

	@Test
	public void tags() {
		assertEquals("Refrigerado", find(list(APIServerMate.getTags(t)), 2).getString("name"));
		// Tag 2 has a single vehicle, listed under "vehicle" with its reg_number.
		JSONArray tagged = value(APIServerMate.vehicleTags(t, 2)).getJSONArray("vehicle");
		assertEquals(1, tagged.length());
		assertEquals("C-202DEF", tagged.getJSONObject(0).getString("reg_number"));
	}

	@Test
	public void geofences() {
		assertTrue(APIServerMate.InsertGeo(t, "[2]", "circle", "ZonaServerMate", "Zona 4", 250, "14.2", "-90.3"));
		// An unsupported shape name, "square", must make InsertGeo return false.
		assertFalse(APIServerMate.InsertGeo(t, "[2]", "square", "ZonaMala", "Zona 4", 250, "14.2", "-90.3"));
		// The loop below still expects the inserted zone under its first label with radius 250, so
		// only the returned true is checked for this update.
		assertTrue(APIServerMate.UpdateGeo(t, "[2]", "circle", "ZonaServerMate2", "Zona 4", 260, "14.2", "-90.3"));
		NavmiGeo made = null;
		for (NavmiGeo g : APIServerMate.getAllGeoInfo(t)) {
			if ("ZonaServerMate".equals(g.getDescription())) {
				made = g;
			} else if ("32".equals(g.getId())) {
				// Polygon 32's vertices are "lng lat" pairs separated by commas, and the last pair
				// must close the list.
				assertTrue(g.getAristas().endsWith(",-90.54321 14.12345"));
			}
		}
		assertEquals(250.0, made.getBufferValue(), 0);
		List<String> tagged = new ArrayList<>();
		for (NavmiGeo g : APIServerMate.getGeoInfo("2", t)) {
			tagged.add(g.getGeometry().getString("Geometry"));
		}
		// The circle entered as lat 14.2, lng -90.3 reads back in WKT order, x first.
		assertTrue(tagged.contains("POINT (-90.3 14.2)"));
		assertTrue(tagged.contains("POLYGON ((-90.56 14.61,-90.54 14.61,-90.54 14.59,-90.54321 14.12345))"));
		// One entry is expected for each of the four coordinate pairs of polygon 32.
		assertEquals(4, list(APIServerMate.getGeoPolygon_Info("32", t)).length());
		// NavmiGeo keeps its id as a String, so it is parsed for DeleteGeo and find.
		APIServerMate.DeleteGeo(t, Integer.parseInt(made.getId()));
		assertNull(find(list(APIServerMate.getGeo(t)), Integer.parseInt(made.getId())));
	}

	@Test
	public void places() {
		assertEquals("Cliente Norte", find(list(APIServerMate.getPois(t)), 41).getString("label"));
		// getPois and getPlace must return the same ids in the same order.
		assertEquals(ids(APIServerMate.getPois(t)), ids(APIServerMate.getPlace(t)));
	}

	@Test
	public void drivers() {
		assertEquals(Arrays.asList(21, 22), ids(APIServerMate.getEmployeeList(t)));
		NavmiDriver driver = APIServerMate.GetDriverName(t, 21);
		assertEquals("Ana López", driver.getConductor());
		assertEquals("KEY-0021", driver.getHardware_key());
		// Employee 21 must already be linked to tracker 1.
		assertEquals(1, value(APIServerMate.getDriverById(t, 21)).getInt("tracker_id"));
	}

	@Test
	public void tripsAndTracks() {
		// F and T are the shared window bounds from Stub, used by every range query here and in
		// eventHistory.
		JSONArray trips = list(APIServerMate.getTrip(t, "1", F, T));
		// The second trip of tracker 1 must carry employee 21.
		assertEquals(21, trips.getJSONObject(1).getInt("employee_id"));
		assertEquals(1, list(APIServerMate.getTripCost(t, "3")).length());
		assertEquals(51, list(APIServerMate.getTripDriver(t, "1", F, T)).getJSONObject(0).getInt("id"));
		assertEquals(92, list(APIServerMate.getTripByTracker(t, "1", F, T)).getJSONObject(0).getInt("max_speed"));
		assertEquals(4, list(APIServerMate.getTrackerRead(t, "2", F, T)).length());
	}

	@Test
	public void eventHistory() {
		assertEquals(3, list(APIServerMate.getHistory(t, "2", F, T)).length());
		// This overload takes an int id and one event kind, and the first track_start must carry
		// this time.
		assertEquals("2024-03-05 14:00:00", list(APIServerMate.getHistory(t, 1, F, T, "track_start", false)).getJSONObject(0).getString("time"));
		Set<String> stops = Set.of("track_start", "track_end");
		// Comparing kinds as sets ignores order and repeated events.
		assertEquals(stops, kinds(APIServerMate.getParadas(t, "3")));
		assertEquals(stops, kinds(APIServerMate.getParadasYesterdayToday(t, "3")));
		assertEquals(Set.of("inzone", "outzone"), kinds(APIServerMate.getTerminales(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(APIServerMate.getIdleEvents(t, "3")));
		assertEquals(Set.of("idle_start", "idle_end"), kinds(APIServerMate.getIdleCustom(t, "1", F, T)));
		assertEquals(Set.of("harsh_driving"), kinds(APIServerMate.getExcepcion(t, "1", F, T)));
		assertEquals(Set.of("lowpower"), kinds(APIServerMate.getBatteryLow(t, "1", F, T)));
		assertEquals(Set.of("input_change"), kinds(APIServerMate.getInputsChange(t, "1", F, T)));
		assertEquals(Set.of("output_change"), kinds(APIServerMate.getOuputsChange(t, "1", F, T)));
		// Tracker ids go in comma-separated here rather than as a JSON array.
		assertEquals(2, list(APIServerMate.getSpeed(t, "1,2", F, T)).length());
		assertEquals(Set.of("driver_changed"), kinds(APIServerMate.getDriver(t, 1, F, T)));
		assertEquals(Set.of("driver_changed"), kinds(APIServerMate.getDriverTrackerId(t, 1, F, T)));
		assertEquals(Set.of("sos"), kinds(APIServerMate.getSOS(t, "1", F, T)));
		// A later window start leaves no SOS events, which proves the from bound filters.
		assertEquals(0, list(APIServerMate.getSOS(t, "1", "2024-03-05 00:00:00", T)).length());
		assertEquals(Set.of("inzone"), kinds(APIServerMate.getInzone(t, "1", F, T)));
		assertEquals(Set.of("outzone"), kinds(APIServerMate.getOutzone(t, "1", F, T)));
	}

	@Test
	public void liveState() {
		assertEquals(14.636, value(APIServerMate.getLastGPS(t, "1")).getDouble("lat"), 0);
		assertEquals("parked", value(APIServerMate.getState(t, "1")).getString("movement_status"));
		// The object returned is keyed by tracker id as text, and each state nests its gps block.
		assertEquals(14.595, value(APIServerMate.getStates(t, "[1,2]")).getJSONObject("2").getJSONObject("gps").getDouble("lat"), 0);
		// The inputs array is compared by its compact JSON text.
		assertEquals("[true,false]", new JSONObject(APIServerMate.getInputs(t, "1")).getJSONArray("value").toString());
		assertEquals(58.4, new JSONObject(APIServerMate.getFuel(t, "1")).getDouble("value"), 0);
		assertEquals(800, value(APIServerMate.getCanBus(t, "1")).getInt("rpm"));
		assertEquals(23.9, list(APIServerMate.getSensor(t, "1")).getJSONObject(0).getDouble("value"), 0);
	}

	@Test
	public void sensorsAndCounters() {
		assertTrue(APIServerMate.InsertTemp(t, "2", "metering", "temperature", "Temp ServerMate", "temp_in", "10", "1", "C", "custom"));
		// getTrackerSensor returns raw text, so the new label is looked up with contains.
		assertTrue(APIServerMate.getTrackerSensor(t, 2).contains("Temp ServerMate"));
		JSONArray readings = list(APIServerMate.getSensor(t, "2"));
		// The last reading in the array is taken as the newest.
		assertEquals(238.0, readings.getJSONObject(readings.length() - 1).getDouble("value"), 0);
		assertTrue(APIServerMate.InsertCounter(t, "2", "odometer", "101"));
		// The odometer value is keyed by the tracker id "2".
		assertEquals(101.0, value(APIServerMate.getLastOdometer(t, "2")).getDouble("2"), 0);
	}

	@Test
	public void alertRules() {
		assertTrue(APIServerMate.InsertAlert(t, "Alerta ServerMate", "Entrada", "31", "1", "inzone", "Entro", "Salio", "ops@flota.example",
				"5550005", "5550005", "ops@flota.example", "true", "[]"));
	}

	@Test
	public void reports() {
		// sheet takes a report-creation reply together with this reader and yields the report
		// content as a JSONObject.
		IntFunction<String> read = id -> APIServerMate.readReport(t, id);
		// Plugin settings are passed as raw JSON text.
		String plugin = "{\"speed_limit\": 60, \"plugin_id\": 82}";
		assertEquals(2, sheet(APIServerMate.reportSpeed(t, "1", "2024-03-04", "2024-03-05", 80), read).getJSONArray("speedings").length());
		assertEquals(1, sheet(APIServerMate.EcoEmployee(t, 21, "2024-03-04", "2024-03-05", 60), read).getInt("tracker_id"));
		assertEquals(1, sheet(APIServerMate.EcoEmployeeJSON(t, 21, "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(1, sheet(APIServerMate.EcoTracker(t, "2", "2024-03-04", "2024-03-05", 60), read).getJSONArray("speedings").length());
		assertEquals(2, sheet(APIServerMate.EcoTrackerJSON(t, "2", "2024-03-04", "2024-03-05", plugin), read).getInt("tracker_id"));
		assertEquals(2, sheet(APIServerMate.CanBusTrackerJSON(t, "2", "2024-03-04", "2024-03-05", "{\"plugin_id\": 9}"), read).getInt("tracker_id"));
		// A separate one-day speed report for tracker 2, limit 50, supplies the id that is fetched
		// and then deleted.
		int id = new JSONObject(APIServerMate.reportSpeed(t, "2", "2024-03-04", "2024-03-04", 50)).getInt("id");
		assertEquals(id, value(APIServerMate.getTripReport(t, id)).getInt("id"));
		APIServerMate.deleteReport(t, id);
		// A deleted report makes readReport return "Error: 400…" instead of throwing.
		assertTrue(APIServerMate.readReport(t, id).startsWith("Error: 400"));
	}

	@Test
	public void tasksAndRoutes() {
		assertEquals(Arrays.asList(71), ids(APIServerMate.getTaskFilter(t, "1", "entrega")));
		assertTrue(ids(APIServerMate.getTask(t)).containsAll(Arrays.asList(71, 72, 73)));
		assertTrue(ids(APIServerMate.getRoute(t)).contains(81));
		// Filtering by tracker "1", the text "sur" and a short window must leave only route 81.
		assertEquals(Arrays.asList(81), ids(APIServerMate.getTaskRouteFilter(t, "1", "sur", "2024-03-05 14:10:00", "2024-03-05 14:20:00")));
		// The checkpoint ids come back in the order they were requested.
		assertEquals(Arrays.asList(72, 73), ids(APIServerMate.getCheckpoint(t, "[72,73]")));
		assertEquals(Arrays.asList(91), ids(APIServerMate.listTemplate(t)));
		JSONObject route = new JSONObject().put("tracker_id", 2).put("label", "Ruta ServerMate").put("from", "2024-04-01 08:00:00").put("to", "2024-04-01 12:00:00");
		JSONArray checkpoints = new JSONArray().put(new JSONObject().put("label", "Parada 1")).put(new JSONObject().put("label", "Parada 2"));
		JSONObject made = new JSONObject(APIServerMate.createTaskRoute(t, route, checkpoints, 91));
		// checkpoint_ids follows checkpoint order, so index 1 is "Parada 2", and its form must
		// carry template 91.
		int checkpoint = made.getJSONArray("checkpoint_ids").getInt(1);
		assertEquals(91, value(APIServerMate.getTaskCheckpoint(t, "" + checkpoint)).getJSONObject("form").getInt("template_id"));
		// The POST form puts the token under "hash" inside the body.
		int id = new JSONObject(APIServerMate.createTaskRoutePost(new JSONObject().put("hash", t).put("route", route).put("checkpoints", checkpoints))).getInt("id");
		// Both newly created routes must appear in getRoute.
		assertTrue(ids(APIServerMate.getRoute(t)).containsAll(Arrays.asList(id, made.getInt("id"))));
	}

	@Test
	public void mail() throws Exception {
		assertTrue(APIServerMate.SendMessage("ops@flota.example", "Aviso ServerMate", "Camion 1 en ruta"));
		// Both the mail line and the GET path must be present in output(). The subject's space is
		// encoded as %20 in the path.
		assertTrue(output().contains("mail to ops@flota.example: Aviso ServerMate | Camion 1 en ruta"));
		assertTrue(output().contains("GET /injector/0/1/10000001,10000002,10000003/ops@flota.example/Aviso%20ServerMate/"));
	}
}
