/*
 * Starts the Python tracking stub once per JVM on a free port and feeds it a copy of
 * stubs/data.json with events and a point added near the current clock. It then points each of the
 * five client classes at the stub through system properties. Tests must call start before using
 * the clients. The helpers after it read the stub's log and pick apart its JSON answers.
 */
package logic;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import util.DateTimeUtil;

/* Arranca stubs/tracking_api.py una vez por JVM y apunta las cinco clases a él */
public class Stub {

	static final String LOGIN = "demo@flota.example";
	static final String PASSWORD = "demo123";
	static final String F = "2024-03-01 00:00:00";
	static final String T = "2024-03-09 00:00:00";

	private static File log;

	/**
	 * The log field doubles as the started flag, and synchronized keeps two test classes from
	 * launching two stubs.
	 */
	public static synchronized void start() throws Exception {
		if (log != null) {
			return;
		}
		File data = File.createTempFile("stub-data", ".json");
		Files.write(data.toPath(), clockData().toString().getBytes(StandardCharsets.UTF_8));
		log = File.createTempFile("stub", ".log");
		// Port 0 lets the stub pick a free port. Stderr is merged into the log, so the listening
		// line is found whichever stream it is written to.
		Process stub = new ProcessBuilder("python3", "stubs/tracking_api.py", "--port", "0", "--data", data.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		Matcher m = null;
		// Polls the log up to 100 times, 100 ms apart, about 10 s in all. If the listening line
		// never shows up, m.group(1) throws IllegalStateException and start fails.
		for (int i = 0; i < 100 && (m == null || !m.find()); i++) {
			Thread.sleep(100);
			m = Pattern.compile("listening on (http://\\S+)").matcher(output());
		}
		String base = m.group(1);
		for (String c : new String[] { "API", "APICanada", "APIICE", "APIMSP", "APIServerMate" }) {
			System.setProperty(c + ".url", base);
			System.setProperty(c + ".injector", base);
		}
	}

	/* Reloj de las clases: hora del servidor menos 6 h */
	static Date now() {
		return DateTimeUtil.addHoursToDate(DateTimeUtil.getNow(), -6);
	}

	/* Copia de los datos con eventos y un punto dentro de las ventanas que piden las clases */
	private static JSONObject clockData() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()), "UTF-8"));
		Date now = now();
		// -5 / 60.0 hours is five minutes, so recent lies five minutes before now(), and yesterday
		// is noon of the day before.
		String recent = stamp(DateTimeUtil.addHoursToDate(now, -5 / 60.0));
		String yesterday = DateTimeUtil.dateToDayString(DateTimeUtil.addDaysToDate(now, -1)) + " 12:00:00";
		String[] kinds = { "track_start", "track_end", "inzone", "outzone", "idle_start", "idle_end" };
		for (String kind : kinds) {
			data.getJSONArray("events").put(new JSONObject().put("tracker_id", 3).put("event", kind).put("time", recent));
		}
		// Only track_start and track_end also get a copy at yesterday noon.
		for (int i = 0; i < 2; i++) {
			data.getJSONArray("events").put(new JSONObject().put("tracker_id", 3).put("event", kinds[i]).put("time", yesterday));
		}
		data.getJSONArray("points").put(new JSONObject().put("tracker_id", 3).put("time", recent).put("lat", 14.6)
				.put("lng", -90.5).put("speed", 30).put("ignition", true).put("track_id", 99)
				.put("inputs", new JSONArray()).put("outputs", new JSONArray()).put("fuel", 40));
		return data;
	}

	static String stamp(Date date) {
		return DateTimeUtil.dateToDayString(date) + " " + DateTimeUtil.dateToTimeString(date);
	}

	/* Lo que el stub ha escrito: una línea por petición y por correo */
	static String output() throws Exception {
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	/* Milisegundos entre una fecha de las clases (yyyy-MM-dd%20HH:mm:ss) y la esperada */
	static long offset(String time, Date expected) throws Exception {
		// Parses in the default time zone; for example, 2024-03-01%2000:00:05 against 2024-03-01
		// 00:00:00 gives 5000.
		return Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.replace("%20", " ")).getTime()
				- expected.getTime());
	}

	static JSONArray list(String answer) {
		return new JSONObject(answer).getJSONArray("list");
	}

	static JSONObject value(String answer) {
		return new JSONObject(answer).getJSONObject("value");
	}

	static JSONObject find(JSONArray items, int id) {
		for (int i = 0; i < items.length(); i++) {
			// optInt yields 0 for an item without id, so find(items, 0) can match such an item;
			// null means no item matched.
			if (items.getJSONObject(i).optInt("id") == id) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	static List<Integer> ids(String answer) {
		List<Integer> ids = new ArrayList<>();
		for (Object item : list(answer)) {
			ids.add(((JSONObject) item).getInt("id"));
		}
		return ids;
	}

	static Set<String> kinds(String answer) {
		Set<String> kinds = new HashSet<>();
		for (Object item : list(answer)) {
			// A set, so repeated kinds collapse to one entry and their order is lost.
			kinds.add(((JSONObject) item).getString("event"));
		}
		return kinds;
	}

	/* Primera hoja del informe recién generado, leída con el método de la clase */
	static JSONObject sheet(String generated, IntFunction<String> read) {
		// Takes the id of the generated report, reads the report back through read, and returns
		// sheets[0] of its value.
		return value(read.apply(new JSONObject(generated).getInt("id"))).getJSONArray("sheets").getJSONObject(0);
	}
}
