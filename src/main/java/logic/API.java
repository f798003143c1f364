/*
 * Wraps a remote tracking HTTP API as static calls. Each call builds a request path, sends it
 * through getRequest or postRequest, and returns the raw reply text, a parsed model list or a
 * success flag. The session hash from getToken, getTokenPost or getAdminToken is the state every
 * other call needs; it is passed in as token and usually placed in the hash query parameter. The
 * time helpers getHourConvert, getTomorrow, getToday and getYesterday produce the from and to
 * values that several history queries embed. Failures come back as text starting with Error, as an
 * empty string, or as an empty or partial list; exceptions escape only where noted below.
 */
package logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import model.NavmiDriver;
import model.NavmiGeo;
import model.NavmiTracker;
import model.NavmiVeh;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import util.DateTimeUtil;

/**
 * Every member is static and no per-call state is kept, so the methods can be called in any order
 * once a session hash exists. The only shared values are the configuration strings and the logger.
 */
public class API {

	private static Logger log = Logger.getLogger(API.class);

	/**
	 * Prefix for every relative path. getRequest prepends it only when the path does not start
	 * with http, and postRequest always prepends it. It is read once from the API.url system
	 * property when the class loads, so the property must be set before the first use.
	 */
	private static String API = System.getProperty("API.url", "https://apicloud.navsat.com/");

	/**
	 * Used only by SendMessage. Because the built URL starts with http, getRequest sends it as it
	 * is, without the API prefix. It is read from API.injector at class load.
	 */
	private static String INJECTOR = System.getProperty("API.injector", "http://ws-clientes.navsat.com/navsatbi/");

	/**
	 * Credentials sent by getAdminToken, taken from the API.adminLogin and API.adminPassword
	 * system properties at class load. Changing the properties afterwards does not change these
	 * fields.
	 */
	private static String ADMIN_LOGIN = System.getProperty("API.adminLogin", "admin");
	private static String ADMIN_PASSWORD = System.getProperty("API.adminPassword", "ADMIN_PASSWORD_PLACEHOLDER");

	/* Oculta el hash de sesión antes de escribir una URL en el log */
	private static String maskToken(String text, String token) {
		// A null text, or a null or empty token, returns the text unchanged, so callers can mask
		// without checking first.
		if (text == null || token == null || token.isEmpty()) {
			return text;
		}
		// Every occurrence of the token is replaced. For example, path?hash=abc&x=1 with token abc
		// becomes path?hash=****&x=1, which lets a request be logged without the session hash.
		return text.replace(token, "****");
	}

	/* Codifica un valor para usarlo como parámetro de la URL */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		// URLEncoder produces form encoding, where a space becomes +, so each + is then turned
		// into %20. A literal plus is already %2B by that point and is left alone. For example, a
		// b+c encodes to a+b%2Bc and ends as a%20b%2Bc. A null value throws, and the callers'
		// catch blocks log it.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	/* Método para pedir peticiones a NAVSAT */
	public static String getRequest(String url) {

		// resultado collects the body and also carries the outcome. It starts empty and stays
		// empty when a connection exception is caught before anything is read.
		String linea = "";
		String resultado = "";

		try {
			// Absolute URLs pass through untouched, which is how SendMessage reaches the INJECTOR
			// base. Any other text is appended to API, so user/get_info?hash=h becomes the API
			// base followed by that path. No encoding happens here, so callers must pass text that
			// is already escaped.
			URL finalURL = new URL(url.startsWith("http") ? url : API + url);
			HttpURLConnection con = (HttpURLConnection) finalURL.openConnection();
			con.setRequestMethod("GET");
			// getResponseCode sends the request. Only status 200 counts as success; every other
			// status, other 2xx codes included, becomes the Error text below.
			int responseCode = con.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				// readLine drops line terminators and the lines are joined with nothing between
				// them, so a body split over several lines arrives as a single line. JSON parses
				// the same either way.
				while ((linea = br.readLine()) != null) {
					resultado += linea;
				}
				br.close();
				return resultado;
			} else {
				// getResponseMessage can itself throw, so the form with only the status code is
				// the fallback. Either way the text starts with Error, the prefix every caller
				// tests, for example Error: 404 mensaje: Not Found.
				try {
					resultado = "Error: " + responseCode + " mensaje: " + con.getResponseMessage();

				} catch (Exception e) {
					resultado = "Error: " + responseCode;
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SSLPeerUnverifiedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resultado;

	}

	/**
	 * Sends json as a UTF-8 request body to the API base plus url, then reads the reply the same
	 * way getRequest does. It returns the body on 200, the Error text on any other status, and an
	 * empty or partly read string when an exception is caught. Unlike getRequest it never accepts
	 * an absolute URL. A null json throws before the try block and reaches the caller.
	 */
	public static String postRequest(String url, JSONObject json) {
		String linea = "";
		String resultado = "";
		String jsonInputString = json.toString();
		try {
			URL finalURL = new URL(API + url);
			HttpURLConnection con = (HttpURLConnection) finalURL.openConnection();
			
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; utf-8");
			con.setRequestProperty("Accept", "application/json");
			// Output must be enabled before getOutputStream is called, or the connection will not
			// open a body stream.
			con.setDoOutput(true);
			
			// The try-with-resources closes the body stream before getResponseCode runs, so the
			// whole payload is written before the status is read.
			try(OutputStream os = con.getOutputStream()) {
			    byte[] input = jsonInputString.getBytes("utf-8");
			    os.write(input, 0, input.length);			
			}
			int responseCode = con.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				while ((linea = br.readLine()) != null) {
					resultado += linea;
				}
				br.close();
				return resultado;
			} else {
				try {
					resultado = "Error: " + responseCode + " mensaje: " + con.getResponseMessage();
				} catch (Exception e) {
					resultado = "Error: " + responseCode;
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SSLPeerUnverifiedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resultado;
	}



	/* Método para obtener un string con la fecha desplazada el número de días indicado */
	public static String getTomorrow(int dias) {

		String t1 = "";
		String t2 = "";
		String time = "";

		try {

			// The current time from DateTimeUtil is moved back six hours before any day
			// arithmetic. getToday, getHourConvert and getYesterday use the same shift, so all
			// four helpers agree on which day it is.
			Date fecha = DateTimeUtil.addHoursToDate(DateTimeUtil.getNow(), -6);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(fecha);
			// dias can be negative or zero. With dias 1 the result is exactly one day after the
			// shifted now, and Calendar carries over month and year ends.
			calendar.add(Calendar.DAY_OF_YEAR, dias);

			t1 = DateTimeUtil.dateToDayString(calendar.getTime());
			t2 = DateTimeUtil.dateToTimeString(calendar.getTime());

			// The join uses an escaped space with no literal space in it, so a later replace of
			// spaces with %20 leaves it as it is. An exception leaves time empty.
			time = t1 + "%20" + t2;
			// NavSat usa un formato diferente por lo que convertimos los espacios a %20
			// Y concatenamos las horas y la fecha con el %20 en medio
		} catch (Exception e) {
			log.error("Error getTomorrow: " + e);
		}
		return time;
	}

	/**
	 * Returns the day of the shifted now followed by %2000:00:00, that is, midnight at the start
	 * of that day. It is the upper bound used by getParadasYesterdayToday. An exception returns
	 * the empty string.
	 */
	public static String getToday() {

		String t1 = "";
		String time = "";

		try {

			Date fecha = DateTimeUtil.addHoursToDate(DateTimeUtil.getNow(), -6);
			t1 = DateTimeUtil.dateToDayString(fecha);

			time = t1 + "%20" + "00:00:00";
			// NavSat usa un formato diferente por lo que convertimos los espacios a %20
			// Y concatenamos las horas y la fecha con el %20 en medio
		} catch (Exception e) {
			log.error("Error getTomorrow: " + e);
		}
		return time;
	}

	/* Método para obtener un string con la hora actual desplazada los minutos indicados */
	public static String getHourConvert(int min) {

		String t1 = "";
		String t2 = "";
		String time = "";

		try {

			Date fecha = DateTimeUtil.addHoursToDate(DateTimeUtil.getNow(), -6);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(fecha);
			// With min -15 the value is fifteen minutes before the six-hour shifted now.
			// getTripCost, getParadas, getTerminales and getIdleEvents use this as the start of
			// their window, paired with getTomorrow(1) as the end.
			calendar.add(Calendar.MINUTE, min);

			t1 = DateTimeUtil.dateToDayString(calendar.getTime());
			t2 = DateTimeUtil.dateToTimeString(calendar.getTime());

			time = t1 + "%20" + t2;
			// NavSat usa un formato diferente por lo que convertimos los espacios a %20
			// Y concatenamos las horas y la fecha con el %20 en medio
		} catch (Exception e) {
			log.error("Error getHourConvert: " + e);
		}
		return time;
	}

	/* Método para obtener un string con la fecha de ayer */
	public static String getYesterday() {

		String t1 = "";
		String time = "";

		try {
			Date fechaT = DateTimeUtil.addHoursToDate(DateTimeUtil.getNow(), -6);
			// The six-hour shift is applied before the day is subtracted, and the time is always
			// midnight. The result is therefore the start of the day before the shifted today, and
			// together with getToday it spans exactly that one day.
			Date fecha = DateTimeUtil.addDaysToDate(fechaT, -1);
			t1 = DateTimeUtil.dateToDayString(fecha);
			time = t1 + "%20" + "00:00:00";
		} catch (Exception e) {
			log.error("Error getHourConvert: " + e);
		}
		return time;
	}
	
	/**
	 * Logs in with a GET and returns the hash field of the JSON reply, the session token every
	 * other method sends. user and password are trimmed and percent-encoded, so spaces or
	 * ampersands in a password stay inside their parameter. A null user or password ends in the
	 * catch with the empty string. token is replaced only after a successful parse, so a reply
	 * without hash is returned as raw text.
	 */
	public static String getToken(String user, String password) {

		String token = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "user/auth?login=" + encodeParam(user.trim()) + "&password=" + encodeParam(password.trim());
			token = getRequest(url);

			// Only a reply not starting with Error is parsed. An empty reply from a failed
			// connection makes new JSONObject throw, and the catch returns the empty string.
			if (!token.startsWith("Error")) {
				JSONObject obj = new JSONObject(token);
				token = obj.getString("hash");
			}

		} catch (Exception e) {
			log.error("Error getToken: " + e);
		}

		return token;
	}

	/**
	 * Performs the same login as getToken, but the credentials go in a JSON body sent by
	 * postRequest. The values are trimmed but not encoded, since JSON serialisation does the
	 * escaping. The result follows the same rules: the hash, the Error text, or the unparsed
	 * reply.
	 */
	public static String getTokenPost(String user, String password) {

		String token = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "user/auth?login";

					JSONObject json = new JSONObject();
					json.put("login", user.trim());
					json.put("password", password.trim());


			token = postRequest(url,json);

			if (!token.startsWith("Error")) {
				JSONObject obj = new JSONObject(token);
				token = obj.getString("hash");
			}

		} catch (Exception e) {
			log.error("Error getToken: " + e);
		}

		return token;
	}

	/**
	 * Posts ADMIN_LOGIN and ADMIN_PASSWORD to panel/account/auth and returns the hash from the
	 * reply. The result rules are the same as for getTokenPost.
	 */
	public static String getAdminToken() {

		String token = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "panel/account/auth";
			JSONObject json = new JSONObject();
			json.put("login", ADMIN_LOGIN);
			json.put("password", ADMIN_PASSWORD);
			token = postRequest(url, json);
			
			if (!token.startsWith("Error")) {
				JSONObject obj = new JSONObject(token);
				token = obj.getString("hash");

			}

		} catch (Exception e) {
			log.error("Error getAdminToken: " + e);
		}

		return token;
	}

	/**
	 * token is trimmed before use, so a null token throws inside the try and the empty string is
	 * returned. securityGroup and subUserTrackers follow the same pattern. The reply is returned
	 * unparsed.
	 */
	public static String subUserList(String token) {

		String SubUserInfo = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "subuser/list?hash=" + token.trim();
			SubUserInfo = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getSubUserInfo: " + e);
		}

		return SubUserInfo;
	}

	public static String securityGroup(String token) {

		String SubUserInfo = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "subuser/security_group/list?hash=" + token.trim();
			SubUserInfo = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getSubUserInfo: " + e);
		}

		return SubUserInfo;
	}

	/**
	 * subuser_id is an int, so it needs no escaping. The raw reply for that sub-user is returned
	 * as text.
	 */
	public static String subUserTrackers(String token, int subuser_id) {

		String SubUserInfo = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "subuser/tracker/list?hash=" + token.trim() + "&" + "subuser_id=" + subuser_id;
			SubUserInfo = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getSubUserInfo: " + e);
		}

		return SubUserInfo;
	}

	/**
	 * Builds the new sub-user as a JSON object, sends it encoded as a single user parameter along
	 * with the password as its own parameter, and registers it through a GET. legal_type is always
	 * individual. The token is not encoded; any space in it becomes %20 through the later replace.
	 */
	public static String subUserInsert(String token ,String first_name,String last_name , String phone,
									   String login , Boolean activated ,String password , int security_group_id) {

		String insert = "";
		try {
			JSONObject user = new JSONObject();
			user.put("security_group_id", security_group_id);
			user.put("first_name", first_name);
			user.put("last_name", last_name);
			user.put("phone", phone);
			user.put("login", login);
			user.put("activated", activated);
			user.put("password", password);
			user.put("legal_type", "individual");

			// encodeParam escapes the braces, quotes and colons of the JSON text so the object
			// survives as one parameter value. For example, {"login":"a b"} becomes
			// %7B%22login%22%3A%22a%20b%22%7D.
			String url = "subuser/register?hash=" + token +
					"&user=" + encodeParam(user.toString()) +
					"&password=" + encodeParam(password);

			url = url.replace(" ", "%20");
			insert = getRequest(url);
		} catch (Exception e) {
			log.error("Error getSubUserInfo: " + e);
		}
		return insert;
	}

	/**
	 * Sends the changed fields, together with the sub-user id, inside one encoded user parameter.
	 * Unlike subUserInsert, the object carries no password.
	 */
	public static String subUserEdit(String token ,int id, String first_name,String last_name , String phone,
									   String login , Boolean activated , int security_group_id) {

		String insert = "";
		try {
			JSONObject user = new JSONObject();
			user.put("id", id);
			user.put("activated", activated);
			user.put("login", login);
			user.put("first_name", first_name);
			user.put("last_name", last_name);
			user.put("legal_type", "individual");
			user.put("phone", phone);
			user.put("security_group_id", security_group_id);

			String url = "subuser/update?hash=" + token +
					"&user=" + encodeParam(user.toString());
					url = url.replace(" ", "%20");
					insert = getRequest(url);
		} catch (Exception e) {
			log.error("Error getSubUserInfo: " + e);
		}
		return insert;
	}

	public static String subUserDelete(String token ,int subuser_id) {

		String insert = "";
		try {
			String url = "subuser/delete?hash=" + token + "&subuser_id=" + subuser_id;
			url = url.replace(" ", "%20");
			insert = getRequest(url);
		} catch (Exception e) {
			log.error("Error getSubUserInfo: " + e);
		}
		return insert;
	}

	/**
	 * trackers is inserted as given, with no brackets added, so the caller supplies the whole list
	 * text. Only spaces are escaped; brackets and commas are sent raw.
	 */
	public static String trackerBind(String token ,String trackers,int subuser_id) {

		String insert = "";
		try {
			String url = "subuser/tracker/bind?hash=" + token + "&subuser_id=" + subuser_id + "&trackers=" + trackers;
			url = url.replace(" ", "%20");
			insert = getRequest(url);
		} catch (Exception e) {
			log.error("Error getSubUserInfo: " + e);
		}
		return insert;
	}

	/**
	 * Performs the same binding as trackerBind, but posts the hash, subuser id and tracker ids in
	 * a JSON body. org.json writes the List as a JSON array, so ids 4 and 7 go out as [4,7].
	 */
	public static String trackerBindPost(String token ,List<Integer> trackers,int subuser_id) {

		String insert = "";
		try {
			String url = "subuser/tracker/bind";

			JSONObject obj = new JSONObject();
			obj.put("hash", token);
			obj.put("subuser_id", subuser_id);
			obj.put("trackers", trackers);

			insert = postRequest(url,obj);
		} catch (Exception e) {
			log.error("Error getSubUserInfo: " + e);
		}
		return insert;
	}

	/**
	 * Reverses trackerBind with the same parameter rules: trackers goes in as given, and only
	 * spaces are escaped.
	 */
	public static String trackerUnbind(String token ,String trackers,int subuser_id) {

		String insert = "";
		try {
			String url = "subuser/tracker/unbind?hash=" + token + "&subuser_id=" + subuser_id + "&trackers=" + trackers;
			url = url.replace(" ", "%20");
			insert = getRequest(url);
		} catch (Exception e) {
			log.error("Error getSubUserInfo: " + e);
		}
		return insert;
	}

	/* Método para obtener la información de un Usuario */
	public static String getUserInfo(String token) {

		String userInfo = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "user/get_info?hash=" + token.trim();
			userInfo = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getUserInfo: " + e);
		}

		return userInfo;
	}

	/* Método para obtener la lista de vehículos */
	public static String getTracker(String token) {

		// Reads the same vehicle list as getVehicleList. The only difference is that this method
		// trims the token first.
		String trackers_id = "";

		try {
			// vehicle/list?hash=account_hash
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "vehicle/list/?hash=" + token.trim();
			trackers_id = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getTracker: " + e);
		}

		return trackers_id;
	}

	/* Método para obtener la lista del garaje */
	public static String getGarage(String token) {

		String garage = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "garage/list/?hash=" + token.trim();
			garage = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getGarage: " + e);
		}

		return garage;
	}

	/* Método para obtener las horas de servicio */
	public static String getEngine_hours(String token, String tracker_id, String from, String to) {

		// from and to are inserted unescaped, and their spaces are encoded afterwards, so a value
		// made of a day, a space and a time works. tracker_id is trimmed, so a null id lands in
		// the catch.
		String engine_hours = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/stats/engine_hours/read?hash=" + token.trim() + "&tracker_id=" + tracker_id.trim()
					+ "&from=" + from + "&to=" + to;

			url = url.replace(" ", "%20"); // Convertir a formato NavSat
			engine_hours = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getEngine_hours: " + e);
		}

		return engine_hours;
	}

	/* Método para obtener la información de un Vehículo */
	public static ArrayList<NavmiVeh> getTrackerInfo(String tag, String token) {

		// Collects one NavmiVeh for each vehicle whose tags contain the tag text. The list is
		// returned on every path; it is empty or partial when parsing fails.
		ArrayList<NavmiVeh> trackersArray = new ArrayList<NavmiVeh>();
		NavmiVeh aux = null;

		try {

			// Se ejecuta el método para obtenerlo
			String trackers_info = getVehicleList(token);

			// The vehicle reply must be a JSON object holding a list array. An Error or empty
			// reply throws here, and the outer catch returns the still empty list.
			JSONObject obj = new JSONObject(trackers_info);
			JSONArray jaTracker = obj.getJSONArray("list");
			JSONObject objVeh;
			JSONArray jaTag;
			for (int i = 0; i < jaTracker.length(); i++) {

				objVeh = jaTracker.getJSONObject(i);

				// The test is a substring search over the whole serialized vehicle, so any mention
				// of tags lets the vehicle through. If that key is not an array, getJSONArray
				// throws and the outer catch ends the whole scan with the vehicles gathered so
				// far.
				if (objVeh.toString().contains("tags")) {
					jaTag = objVeh.getJSONArray("tags");

					for (int j = 0; j < jaTag.length(); j++) {

						// Tag entries are compared by substring against the trimmed tag, so tag 12
						// also matches an entry 123.
						if (jaTag.get(j).toString().contains(tag.trim())) {

							try {
								aux = new NavmiVeh(); // Inicializar objeto

								// label, model and subtype are optional and fall back to
								// Desconocido. tracker_id and reg_number below are required: if
								// either is missing, the inner catch prints the MALAS line and the
								// vehicle is not added.
								try {
									aux.setDescription(objVeh.getString("label"));
								} catch (Exception e) {
									aux.setDescription("Desconocido");
								}

								try {
									aux.setMarca(objVeh.getString("model"));
								} catch (Exception e) {
									aux.setMarca("Desconocido");
								}

								try {
									aux.setModelo(objVeh.getString("subtype"));
								} catch (Exception e) {
									aux.setModelo("Desconocido");
								}

								try {
									// MzoneScopeID is filled from tracker_id when it is present. A
									// failure here is ignored because setUnitId reads the same
									// field and decides whether the vehicle is kept.
									aux.setMzoneScopeID(String.valueOf(objVeh.getInt("tracker_id")));
								} catch (Exception e) {
								}

								aux.setUnitId(Integer.toString(objVeh.getInt("tracker_id")));
								aux.setRegistration(objVeh.getString("reg_number"));
								aux.setModifiedDateUTC(DateTimeUtil.getNowUTC());
								aux.setMzoneScopeTypeId("mzone");
								// The same fixed year is stored for every vehicle; it is not read
								// from the reply.
								aux.setAño(2018);

								// Imprimir
								System.out.println(i + " UnitId: " + aux.getUnitId() + ", Label: "
										+ aux.getDescription() + ", Marca: " + aux.getMarca() + ", Modelo: "
										+ aux.getModelo() + ", Placa: " + aux.getRegistration());

								trackersArray.add(aux);
								// break ends the tag loop at the first match, so a vehicle with
								// several matching tags is added once. A failed build has no
								// break, so each later matching tag retries the same vehicle and
								// prints another MALAS line.
								break;
							} catch (Exception e) {
								// Imprimir
								System.out.println("MALAS: " + i + " UnitId: " + aux.getUnitId() + ", Label: "
										+ aux.getDescription() + ", Marca: " + aux.getMarca() + ", Modelo: "
										+ aux.getModelo() + ", Placa: " + aux.getRegistration());
							}
						}

					}
				}

			}

			return trackersArray;
		} catch (Exception e) {
			log.error("Error getTrackerInfo: " + e);
			return trackersArray;
		}

	}

	/**
	 * Returns the trimmed tag as soon as any vehicle's tags array contains it. Otherwise it
	 * returns N/A once at least one vehicle has been checked. An empty list leaves the result
	 * empty, and a parse error returns whatever tracker held at that moment.
	 */
	public static String containsTag(String tag, String token) {

		String tracker = "";

		try {

			// Se ejecuta el método para obtenerlo
			String trackers_info = getVehicleList(token);

			JSONObject object = new JSONObject(trackers_info);
			JSONArray jArray = object.getJSONArray("list");

			JSONObject vehicle;
			JSONArray tagArray;
			for (int i = 0; i < jArray.length(); i++) {

				vehicle = jArray.getJSONObject(i);

				if (vehicle.toString().contains("tags")) {
					tagArray = vehicle.getJSONArray("tags");

					// The whole array's text is searched, so a tag that is part of another tag
					// also counts. For example, tag 5 is found in [15].
					if (tagArray.toString().contains(tag.trim()))
						return tag.trim();
					else
						tracker = "N/A";

				}

				else {
					tracker = "N/A";
				}
			}
			return tracker;

		} catch (Exception e) {
			log.error("Error searchTag: " + e);
			return tracker;
		}

	}

	/**
	 * Maps every vehicle in the list to a NavmiVeh, with no tag filter. id, label and reg_number
	 * are required, and a vehicle missing any of them is skipped without a log line. A missing
	 * tracker_id only leaves unitId as 0.
	 */
	public static ArrayList<NavmiVeh> getAllTrackers(String token) {

		ArrayList<NavmiVeh> trackers = new ArrayList<>();
		NavmiVeh aux = null;

		try {

			// Se ejecuta el método para obtenerlo
			String trackers_info = getVehicleList(token);

			JSONObject object = new JSONObject(trackers_info);
			JSONArray jArray = object.getJSONArray("list");

			JSONObject t;
			for (int i = 0; i < jArray.length(); i++) {
				t = jArray.getJSONObject(i);

				int trackerId = 0;

				try {
					aux = new NavmiVeh();

					try {
						trackerId = t.getInt("tracker_id");
					} catch (Exception e) {
					}

					aux.setId(t.getInt("id"));
					aux.setUnitId(String.valueOf(trackerId));
					aux.setDescription(t.getString("label"));
					aux.setRegistration(t.getString("reg_number"));
					trackers.add(aux);

				} catch (Exception e) {
				}
			}
			return trackers;
		} catch (Exception e) {
			log.error("Error searchTag: " + e);

			return trackers;
		}

	}

	/**
	 * Reads the tracker list, not the vehicle list, and maps each entry to a NavmiTracker. A
	 * missing id gives 0. label, source.id, source.device_id and clone are required, and an entry
	 * lacking one is dropped silently. A reply that cannot be parsed returns the empty list.
	 */
	public static ArrayList<NavmiTracker> getTrackers(String token) {

		ArrayList<NavmiTracker> trackers = new ArrayList<>();
		NavmiTracker aux = null;

		try {

			// Se ejecuta el método para obtenerlo
			String trackers_info = getTrackerList(token);

			JSONObject object = new JSONObject(trackers_info);
			JSONArray jArray = object.getJSONArray("list");

			JSONObject t;
			for (int i = 0; i < jArray.length(); i++) {
				t = jArray.getJSONObject(i);

				int trackerId = 0;

				try {
					aux = new NavmiTracker();

					try {
						trackerId = t.getInt("id");
					} catch (Exception e) {
					}

					aux.setId(trackerId);
					aux.setLabel(t.getString("label"));
					aux.setSourceId(t.getJSONObject("source").getInt("id"));
					aux.setDeviceId(t.getJSONObject("source").getString("device_id"));
					aux.setClone(t.getBoolean("clone"));

					trackers.add(aux);

				} catch (Exception e) {
				}
			}
			return trackers;
		} catch (Exception e) {
			log.error("Error getTrackers: " + e);

			return trackers;
		}

	}

	/* Método para obtener la información de una Geocerca */
	public static ArrayList<NavmiGeo> getGeoInfo(String tag, String token) {

		// Builds NavmiGeo entries for circle and polygon zones carrying the tag. Each shape is
		// written as text under the Geometry key of a JSON object.
		ArrayList<NavmiGeo> geoArray = new ArrayList<NavmiGeo>();
		NavmiGeo aux = null;
		try {

			String geoInfo = getGeo(token); // Se ejecuta el método para obtenerlo

			// aristas is declared outside the loop and reset after each polygon is stored, so one
			// zone's vertices do not carry into the next.
			String aristas = "";

			JSONObject obj = new JSONObject(geoInfo);
			JSONArray jaGeo = obj.getJSONArray("list");
			JSONObject objGeo;
			JSONArray jaTag;
			for (int i = 0; i < jaGeo.length(); i++) {

				objGeo = jaGeo.getJSONObject(i);

				if (objGeo.toString().contains("tags")) {
					jaTag = objGeo.getJSONArray("tags");

					for (int j = 0; j < jaTag.length(); j++) {

						// The zone type is read again for every tag. A type containing neither
						// circle nor polygon goes through the loop without being stored or logged.
						String geoType = objGeo.getString("type");
						if (geoType.contains("circle")) {
							if (jaTag.get(j).toString().contains(tag.trim())) {

								aux = new NavmiGeo();

								aux.setId(String.valueOf(objGeo.getInt("id")));
								aux.setDescription(objGeo.getString("label"));

								// A circle becomes POINT (lng lat), longitude first; center lat
								// 10.5 with lng -3.25 gives POINT (-3.25 10.5). The radius goes
								// into the buffer value.
								aux.setGeometry(new JSONObject("{\"Geometry\":\"POINT ("
										+ objGeo.getJSONObject("center").getFloat("lng") + " "
										+ objGeo.getJSONObject("center").getFloat("lat") + ")\"}"));

								aux.setBufferValue(objGeo.getInt("radius"));
								aux.setPlaceType(1);
								aux.setSpeed("null");
								aux.setColor(objGeo.getString("color"));

								geoArray.add(aux);
								break;
							}

							else {
								// This line is logged once for each non-matching tag, so a zone
								// with three other tags logs it three times.
								log.info("La Geocerca no esta suscrita a este tag: " + tag);
							}
						} else if (geoType.contains("polygon")) {

							if (jaTag.get(j).toString().contains(tag.trim())) {

								String id = String.valueOf(objGeo.getInt("id"));

								// Each tagged polygon costs one extra request, made with the same
								// token, to fetch its vertex list.
								String data = getGeoPolygon_Info(id, token);
								JSONObject polygonInfo = new JSONObject(data);

								JSONArray jaPoints = polygonInfo.getJSONArray("list");
								JSONObject point;
								String lat;
								String lng;
								for (int k = 0; k < jaPoints.length(); k++) {

									point = jaPoints.getJSONObject(k);

									lat = String.valueOf(point.getFloat("lat"));
									lng = String.valueOf(point.getFloat("lng"));

									// Each vertex is written as lng then lat, followed by a comma.
									// Points (lat 1, lng 2) and (lat 3, lng 4) give 2.0 1.0,4.0
									// 3.0 once the trailing comma is cut.
									aristas += lng + " " + lat;
									aristas += ",";
								}

								// An empty vertex list leaves aristas empty, and substring with
								// end -1 throws. The outer catch then returns the zones collected
								// so far.
								aristas = aristas.substring(0, aristas.length() - 1);

								aux = new NavmiGeo();

								aux.setId(String.valueOf(objGeo.getInt("id")));
								aux.setDescription(objGeo.getString("label"));

								String coor = "POLYGON ((" + aristas + "))";
								// The polygon text is spliced into the JSON text by concatenation.
								// It holds only numbers, spaces and commas, so it never breaks the
								// quoted value.
								aux.setGeometry(new JSONObject("{\"Geometry\":\"" + coor + "\"}"));

								aux.setBufferValue(0);
								aux.setPlaceType(1);
								aux.setSpeed("null");
								aux.setColor(objGeo.getString("color"));

								geoArray.add(aux);
								aristas = "";
								break;
							}

							else {
								log.info("La Geocerca no esta suscrita a este tag: " + tag);
							}
						}
					}
				} else {
					log.info("La Geocerca no tiene tag's");
				}

			}
			return geoArray;
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Error getGeoInfo: " + e);
			return geoArray;
		}

	}


    /**
     * Returns every circle and polygon zone with no tag filter. For circles it stores the type
     * plus separate latitude, longitude and radius; for polygons it stores the raw vertex text. It
     * does not build the Geometry object that getGeoInfo builds.
     */
    public static ArrayList<NavmiGeo> getAllGeoInfo(String token) {

        ArrayList<NavmiGeo> geoArray = new ArrayList<NavmiGeo>();
        NavmiGeo aux = null;

        try {

            String geoInfo = getGeo(token); // Se ejecuta el método para obtenerlo

            String aristas = "";

            JSONObject obj = new JSONObject(geoInfo);
            JSONArray jaGeo = obj.getJSONArray("list");
            JSONObject objGeo;
            for (int i = 0; i < jaGeo.length(); i++) {

                objGeo = jaGeo.getJSONObject(i);

                String type = objGeo.getString("type");
                if (type.contains("circle")) {

                    aux = new NavmiGeo();

                    aux.setType(type);
                    aux.setId(String.valueOf(objGeo.getInt("id")));
                    aux.setDescription(objGeo.getString("label"));

                    aux.setLatitud(String.valueOf(objGeo.getJSONObject("center").getFloat("lat")));
                    aux.setLongitud(String.valueOf(objGeo.getJSONObject("center").getFloat("lng")));
                    aux.setBufferValue(objGeo.getInt("radius"));

                    geoArray.add(aux);

                } else if (type.contains("polygon")) {

                    String id = String.valueOf(objGeo.getInt("id"));

                    String data = getGeoPolygon_Info(id, token);
                    JSONObject polygonInfo = new JSONObject(data);

                    JSONArray jaPoints = polygonInfo.getJSONArray("list");
                    JSONObject point;
                    String lat;
                    String lng;
                    for (int k = 0; k < jaPoints.length(); k++) {

                        point = jaPoints.getJSONObject(k);

                        lat = String.valueOf(point.getFloat("lat"));
                        lng = String.valueOf(point.getFloat("lng"));

                        // The vertex format matches getGeoInfo: lng lat pairs joined by commas,
                        // but without the POLYGON wrapper.
                        aristas += lng + " " + lat;
                        aristas += ",";
                    }

                    // As in getGeoInfo, a zone with no vertices makes substring throw, which ends
                    // the whole scan and returns the zones gathered so far.
                    aristas = aristas.substring(0, aristas.length() - 1);

                    aux = new NavmiGeo();

                    aux.setType(type);
                    aux.setId(String.valueOf(objGeo.getInt("id")));
                    aux.setDescription(objGeo.getString("label"));

                    aux.setAristas(aristas);

                    aux.setBufferValue(0);

                    geoArray.add(aux);
                    aristas = "";
                }

            }
            return geoArray;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error getAllGeoInfo: " + e);

            return geoArray;
        }

    }

	public static String getTags(String token) {
		String tags = "";
		try {
			String url = "tag/list/?hash=" + token;
			tags = getRequest(url);
		} catch (Exception e) {
			log.error("Error getTags: " + e);
		}

		return tags;
	}

	/**
	 * Sends tag_ids and entity_types as one-element JSON arrays. Their brackets and quotes go out
	 * raw, because getRequest does no encoding.
	 */
	public static String vehicleTags(String token, int id) {
		String tags = "";
		try {
			String url = "tag/search?hash=" + token + "&tag_ids=[" + id + "]" + "&entity_types=[\"vehicle\"]";
			tags = getRequest(url);
		} catch (Exception e) {
			log.error("Error vehicleTags: " + e);
		}

		return tags;
	}

	/* Método para obtener la lista de vehículos */
	public static String getVehicleList(String token) {

		// Raw source for getTrackerInfo, containsTag and getAllTrackers, which parse its list
		// array. It returns the reply, the Error text or the empty string.
		String tracker_list = "";

		try {
			// vehicle/list?hash=account_hash
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "vehicle/list/?hash=" + token;
			tracker_list = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getVehicle_list: " + e);
		}

		return tracker_list;
	}

	/* Método para obtener la lista de trackers */
	public static String getTrackerList(String token) {

		// Raw source for getTrackers; it differs from getVehicleList only in the path.
		String tracker_list = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/list/?hash=" + token;
			tracker_list = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getVehicle_list: " + e);
		}

		return tracker_list;
	}

	/**
	 * The window is fixed relative to now: it runs from fifteen minutes before the six-hour
	 * shifted now to one day after it. Both ends already use %20, so no space replacement is
	 * needed.
	 */
	public static String getTripCost(String token, String tracker_id) {
		String tripcost = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "driver/journal/proposal/list/?hash=" + token + "&tracker_id=" + tracker_id.trim() + "&from="
					+ getHourConvert(-15) + "&to=" + getTomorrow(1);

			tripcost = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getTripCost: " + e);
		}

		return tripcost;
	}

	/**
	 * from and to have their spaces escaped at send time. The whole reply body is logged at info
	 * level before it is returned.
	 */
	public static String getTrackerRead(String token, String tracker_id, String from, String to) {
		String tripcost = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "track/read/?hash=" + token + "&tracker_id=" + tracker_id.trim() + "&from=" + from + "&to="
					+ to;

			tripcost = getRequest(url.replace(" ", "%20")); // Pedir información a NavSat con el método de API
			log.info(tripcost);
		} catch (Exception e) {
			log.error("Error getTrackerRead: " + e);
		}

		return tripcost;
	}

	/**
	 * Uses the same path as getTripCost, but with caller-supplied from and to whose spaces are
	 * escaped here. Errors go to standard output instead of the logger.
	 */
	public static String getTrip(String token, String tracker_id, String from, String to) {
		String tripcost = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "driver/journal/proposal/list/?hash=" + token + "&tracker_id=" + tracker_id.trim() + "&from="
					+ from + "&to=" + to;
			url = url.replace(" ", "%20");
			tripcost = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			System.out.println("Error getTrip: " + e);
		}

		return tripcost;
	}

	public static String getServiceTaskList(String token) {

		String service_list = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "vehicle/service_task/list/?hash=" + token;
			service_list = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getServiceTaskList: " + e);
		}

		return service_list;
	}

	/**
	 * tracker_id is trimmed and wrapped as a one-element array, so 42 becomes trackers=[42]. No
	 * events parameter is sent.
	 */
	public static String getHistory(String token, String tracker_id, String from, String to) {
		String tripcost = "";

		try {
			String url = "history/tracker/list?hash=" + token + "&trackers=[" + tracker_id.trim() + "]&from=" + from
					+ "&to=" + to;
			url = url.replace(" ", "%20");
			tripcost = getRequest(url);
		} catch (Exception e) {
			System.out.println("Error getHistoryAlert: " + e);
		}

		return tripcost;
	}

	public static String getTripDriver(String token, String tracker_id, String from, String to) {
		String tripcost = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "driver/journal/entry/list/?hash=" + token + "&tracker_id=" + tracker_id.trim() + "&from="
					+ from + "&to=" + to;
			url = url.replace(" ", "%20");
			tripcost = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getTripDriver: " + e);
		}

		return tripcost;
	}

	/**
	 * Reads one employee record. GetDriverName parses the value object of this reply.
	 */
	public static String getDriverById(String token, int driver_id) {
		String tripcost = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "employee/read/?hash=" + token + "&employee_id=" + driver_id;
			url = url.replace(" ", "%20");
			tripcost = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getDriverById: " + e);
		}

		return tripcost;
	}

	public static String employeeAssign(String token, int tracker_id, int employee_id) {

		String data = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/employee/assign/?hash=" + token + "&tracker_id=" + tracker_id + "&new_employee_id="
					+ employee_id;
			url = url.replace(" ", "%20");
			data = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error employeeAssign: " + e);
		}

		return data;
	}


	/**
	 * Turns an employee record into a NavmiDriver holding the full name and hardware key, with the
	 * defaults Conductor Desconocido and N/A. It returns null when the reply cannot be parsed or
	 * has no value object, because the outer catch skips the construction.
	 */
	public static NavmiDriver GetDriverName(String token, int driver_id) {

		String hardware_key = "N/A";
		String driver = "Conductor Desconocido";
		NavmiDriver aux = null;
		try {

			String request = getDriverById(token, driver_id);

			JSONObject obj = new JSONObject(request).getJSONObject("value");

			// The fields are read in order inside one try, so a partial record keeps what was
			// read. With first_name present but last_name missing, the name is first_name as read,
			// untrimmed, and hardware_key stays N/A.
			try {
				driver = obj.getString("first_name");
				driver += " " + obj.getString("last_name");
				driver = driver.trim();

				hardware_key = obj.getString("hardware_key");
			} catch (Exception e) {
				e.printStackTrace();
			}

			aux = new NavmiDriver();
			aux.setConductor(driver);
			aux.setHardware_key(hardware_key);

		} catch (Exception e) {
		}

		return aux;
	}


	public static String getTripByTracker(String token, String tracker_id, String from, String to) {
		String tripcost = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "track/list?hash=" + token + "&tracker_id=" + tracker_id.trim() + "&from=" + from + "&to="
					+ to;
			url = url.replace(" ", "%20");
			tripcost = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getTripByClean: " + e);
		}

		return tripcost;
	}

	/**
	 * trackers_Array is wrapped in brackets, so the caller passes ids separated by commas: 1,2
	 * becomes trackers=[1,2]. The type is fixed to odometer, and spaces are not escaped here.
	 */
	public static String getLastOdometer(String token, String trackers_Array) {
		String odometro = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/counter/value/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]"
					+ "&type=odometer";

			odometro = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getLastOdometer: " + e);
		}

		return odometro;
	}

	public static String getLastGPS(String token, String tracker_id) {
		String lastgps = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/get_last_gps_point/?hash=" + token + "&tracker_id=" + tracker_id.trim();
			lastgps = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getLastGPS: " + e);
		}

		return lastgps;
	}

	// Metodo para obtener paradas
	public static String getParadas(String token, String trackers_Array) {
		// Reads track_start and track_end history events over the same fixed window as
		// getTripCost. The space replacement only affects caller text, since the time values
		// already use %20.
		String paradas = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]" + "&from="
					+ getHourConvert(-15) + "&to=" + getTomorrow(1) + "&events=[\"track_start\",\"track_end\"]";

			url = url.replace(" ", "%20");
			paradas = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getParadas: " + e);
		}

		return paradas;
	}

	// Metodo para obtener paradas
	public static String getParadasYesterdayToday(String token, String trackers_Array) {
		// The window runs from midnight of the shifted yesterday to midnight of the shifted today,
		// so it covers exactly the previous day.
		String paradas = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]" + "&from="
					+ getYesterday() + "&to=" + getToday() + "&events=[\"track_start\",\"track_end\"]";

			url = url.replace(" ", "%20");
			paradas = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getParadas: " + e);
		}

		return paradas;
	}

	// Metodo para obtener entradas y salidas de zona
	public static String getTerminales(String token, String trackers_Array) {
		// Reads inzone and outzone events over the fixed window that starts fifteen minutes back
		// and ends one day ahead. Unlike getParadas there is no space replacement, so
		// trackers_Array must contain no spaces.
		String terminales = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]" + "&from="
					+ getHourConvert(-15) + "&to=" + getTomorrow(1) + "&events=[\"inzone\",\"outzone\"]";

			terminales = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTerminales: " + e);
		}

		return terminales;
	}


	/* Método para obtener la geocerca */
	public static String getGeo(String token) {

		// Zone list parsed by getGeoInfo and getAllGeoInfo, which expect a list array.
		String geo = "";

		try {
			String url = "zone/list?hash=" + token; // La petición se va a formar siguiendo el patrón de NavSat

			geo = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getGeo: " + e);
		}

		return geo;
	}



    /* Método para obtener los puntos de interés */
    public static String getPois(String token) {

        // Uses the same place/list path as getPlace; both return the raw reply.
        String geo = "";

        try {
            String url = "place/list?hash=" + token; // La petición se va a formar siguiendo el patrón de NavSat

            geo = getRequest(url); // Pedir información a NavSat con el método de API

        } catch (Exception e) {
            log.error("Error getPois: " + e);
        }

        return geo;
    }


	public static String getGeoPolygon_Info(String id, String token) {

		// Returns the vertex list of one zone. getGeoInfo and getAllGeoInfo read lat and lng from
		// each entry of its list array.
		String geo = "";

		try {
			String url = "zone/point/list?hash=" + token + "&zone_id=" + id; // La petición se va a formar siguiendo
																				// el patrón de NavSat

			geo = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getGeoPolygon_Info: " + e);
		}

		return geo;
	}

	public static String getIdleEvents(String token, String trackers_Array) {
		// Reads idle_start and idle_end events over the fixed window from fifteen minutes back to
		// one day ahead. getIdleCustom takes its window from the caller instead.
		String IdleEvents = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]" + "&from="
					+ getHourConvert(-15) + "&to=" + getTomorrow(1) + "&events=[\"idle_start\",\"idle_end\"]";

			url = url.replace(" ", "%20");
			IdleEvents = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getIdleEvents: " + e);
		}

		return IdleEvents;
	}

	public static String getIdleCustom(String token, String trackers_Array, String from, String to) {
		// from and to come from the caller, and their spaces are escaped before sending.
		String IdleEvents = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]" + "&from="
					+ from + "&to=" + to + "&events=[\"idle_start\",\"idle_end\"]";

			url = url.replace(" ", "%20");
			IdleEvents = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getIdleEvents: " + e);
		}

		return IdleEvents;
	}





	/**
	 * Registers a tracker through a GET. Success means a reply that does not start with Error.
	 * Only the label has its spaces escaped, and this happens before trim, so " a " becomes
	 * %20a%20 and trim leaves it unchanged. The other values are only trimmed.
	 */
	public static boolean InsertTracker(String token, String label, String group_id, String plugin_id, String model,
			String phone, String device_id) {

		String result = "";
		boolean sale = false;

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String lb = label.replace(" ", "%20"); // Convertir a formato NavSat
			String url = "tracker/register?hash=" + token + "&label=" + lb.trim() + "&group_id=" + group_id.trim()
					+ "&plugin_id=" + plugin_id.trim() + "&model=" + model.trim() + "&phone=" + phone.trim()
					+ "&device_id=" + device_id.trim();

			result = getRequest(url); // Pedir información a NavSat con el método de API

			if (!result.startsWith("Error")) {
				sale = true;
			}

		} catch (Exception e) {
			log.error("Error InsertTracker: " + e);
		}

		return sale;
	}

	/**
	 * Creates a sensor whose JSON is written already escaped: %22 is a double quote and %20 a
	 * space, so the parameter decodes to an object with type, sensor_type, name, input_name,
	 * divider, accuracy, units and units_type. divider and accuracy are inserted without quotes,
	 * so they must be numeric text. Only name has its spaces escaped.
	 */
	public static boolean InsertTemp(String token, String tracker_id, String type, String sensor_type, String name,
			String input_name, String divider, String accuracy, String units, String units_type) {

		String result = "";
		String lb = "";
		boolean sale = false;
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			lb = name.replace(" ", "%20"); // Convertir a formato NavSat
			String url = "tracker/sensor/create/?hash=" + token + "&tracker_id=" + tracker_id.trim() + "&sensor={"
					+ "%20%22type%22:%20%22" + type.trim() + "%22," + "%20%22sensor_type%22:%20%22"
					+ sensor_type.trim() + "%22," + "%20%22name%22:%20%22" + lb.trim() + "%22,"
					+ "%20%22input_name%22:%20%22" + input_name.trim() + "%22," + "%20%22divider%22:%20"
					+ divider.trim() + "," + "%20%22accuracy%22:%20" + accuracy.trim() + "," + "%20%22units%22:%20%22"
					+ units.trim() + "%22%20," + "%20%22units_type%22:%20%22" + units_type.trim() + "%22%20" + "}";

			result = getRequest(url); // Pedir información a NavSat con el método de API

			if (!result.startsWith("Error")) {
				sale = true;
			}

		} catch (Exception e) {
			log.error("Error getIdleEvents: " + e);
		}

		return sale;
	}



	/**
	 * Sets a counter value. Every part is trimmed but not escaped, and a null argument ends in the
	 * catch with false.
	 */
	public static boolean InsertCounter(String token, String tracker_id, String type, String value) {

		String result = "";
		boolean sale = false;
		try {
			// La petición se va a formar siguiendo el patrón de NavSat

			String url = "tracker/counter/value/set/?hash=" + token + "&tracker_id=" + tracker_id.trim() + "&type="
					+ type.trim() + "&value=" + value.trim();

			result = getRequest(url); // Pedir información a NavSat con el método de API

			if (!result.startsWith("Error")) {
				sale = true;
			}

		} catch (Exception e) {
			log.error("Error getIdleEvents: " + e);
		}

		return sale;
	}

	/**
	 * Creates a rule whose JSON is built in escaped form. zone_id is inserted as a bare value,
	 * trackers inside brackets, and schedule and push_enable as raw JSON text. sms_phones and
	 * phones each go in as a one-element quoted list, and param is always 0.
	 */
	public static boolean InsertAlert(String token, String name, String description, String zone_id, String trackers,
			String type, String primary_text, String secondary_text, String email, String sms_phones, String phones,
			String emails, String push_enable, String schedule) {

		String result = "";
		String prueba = "";
		boolean sale = false;

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			name = name.replace(" ", "%20");
			description = description.replace(" ", "%20");
			primary_text = primary_text.replace(" ", "%20");
			secondary_text = secondary_text.replace(" ", "%20");

			sms_phones = sms_phones.replace(" ", "%20");
			phones = phones.replace(" ", "%20");
			emails = emails.replace(" ", "%20");

			prueba = "tracker/rule/create/?hash=" + token + "&rule={%20%22name%22:%20%22" + name + "%22,"
					+ "%20%22description%22:%20%22" + description + "%22," + "%20%22zone_id%22:%20" + zone_id + ","
					+ "%20%22trackers%22:%20[" + trackers + "]," + "%20%22type%22:%20%22" + type + "%22,"
					+ "%20%22primary_text%22:%20%22" + primary_text + "%22," + "%20%22secondary_text%22:%20%22"
					+ secondary_text + "%22," + "%20%22param%22:%200," + "%20%22alerts%22:%20{%20%22sms_phones%22:%20[%22"
					+ sms_phones + "%22]," + "%20%22phones%22:%20[%22" + phones + "%22]," + "%20%22emails%22:%20[%22" + email
					+ "%22]," + "%20%22push_enabled%22:%20" + push_enable + "%20}," + "%20%22schedule%22:%20" + schedule + "%20}";

			// After the named fields have their spaces escaped, every literal space left in the
			// request is removed, not escaped, for instance spaces in schedule, zone_id or the
			// token.
			prueba = prueba.replace(" ", "");

			result = getRequest(prueba); // Pedir información a NavSat con el método de API

			if (!result.startsWith("Error")) {
				sale = true;
			}

		} catch (Exception e) {
			log.error("Error getIdleEvents: " + e);
		}

		return sale;
	}


	/**
	 * tracker_id is sent as given, with no trim and no escaping.
	 */
	public static String getSensor(String token, String tracker_id) {

		String sensor = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/get_readings?hash=" + token + "&tracker_id=" + tracker_id;

			sensor = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getSensor: " + e);
		}

		return sensor;
	}

	/**
	 * Reads harsh_driving history events for the bracketed tracker list over the caller's window.
	 */
	public static String getExcepcion(String token, String trackers_Array, String from, String to) {
		String exepcion = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]" + "&from="
					+ from + "&to=" + to + "&events=[\"harsh_driving\"]";

			url = url.replace(" ", "%20");
			exepcion = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getSensor: " + e);
		}

		return exepcion;
	}

	/**
	 * Reads lowpower history events, with the same list and window rules as getExcepcion.
	 */
	public static String getBatteryLow(String token, String trackers_Array, String from, String to) {
		String exepcion = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]" + "&from="
					+ from + "&to=" + to + "&events=[\"lowpower\"]";

			url = url.replace(" ", "%20");
			exepcion = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getSensor: " + e);
		}

		return exepcion;
	}

	/**
	 * Reads the current inputs of one tracker; only spaces in the arguments are escaped.
	 */
	public static String getInputs(String token, String tracker_id) {

		String inputs = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/get_inputs?hash=" + token + "&tracker_id=" + tracker_id;
			url = url.replace(" ", "%20");
			inputs = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getInputs: " + e);
		}

		return inputs;
	}

	/**
	 * Reads input_change events for one tracker id wrapped in brackets, over the caller's window.
	 */
	public static String getInputsChange(String token, String tracker_id, String from, String to) {

		String outputs = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list/?hash=" + token + "&trackers=[" + tracker_id + "]" + "&from=" + from
					+ "&to=" + to + "&events=[\"input_change\"]";

			url = url.replace(" ", "%20");
			outputs = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getInputs: " + e);
		}

		return outputs;
	}

	/**
	 * Same as getInputsChange, but for output_change events.
	 */
	public static String getOuputsChange(String token, String tracker_id, String from, String to) {

		String outputs = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list/?hash=" + token + "&trackers=[" + tracker_id + "]" + "&from=" + from
					+ "&to=" + to + "&events=[\"output_change\"]";

			url = url.replace(" ", "%20");
			outputs = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getInputs: " + e);
		}

		return outputs;
	}

	/**
	 * Reads the current state of one tracker. getStates takes several trackers at once.
	 */
	public static String getState(String token, String tracker_id) {

		String state = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/get_state?hash=" + token + "&tracker_id=" + tracker_id;
			url = url.replace(" ", "%20");
			state = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getInputs: " + e);
		}

		return state;
	}

	/**
	 * trackers is inserted as given, so the caller supplies the brackets of the list.
	 */
	public static String getStates(String token, String trackers) {

		String state = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/get_states?hash=" + token + "&trackers=" + trackers;
			url = url.replace(" ", "%20");
			state = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getInputs: " + e);
		}

		return state;
	}



    /**
     * Reads the fuel reading of one tracker; only spaces are escaped.
     */
    public static String getFuel(String token, String tracker_id) {

        String fuel = "";

        try {
            // La petición se va a formar siguiendo el patrón de NavSat
            String url = "tracker/get_fuel?hash=" + token + "&tracker_id=" + tracker_id;
            url = url.replace(" ", "%20");
            fuel = getRequest(url); // Pedir información a NavSat con el método de API

        } catch (Exception e) {
            log.error("Error getFuel: " + e);
        }

        return fuel;
    }


	/**
	 * Reads speedup history events for the bracketed tracker list over the caller's window.
	 */
	public static String getSpeed(String token, String trackers_Array, String from, String to) {
		String exepcion = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]" + "&from="
					+ from + "&to=" + to + "&events=[\"speedup\"]";

			url = url.replace(" ", "%20");
			exepcion = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getSensor: " + e);
		}

		return exepcion;
	}


    /**
     * Reads driver_changed events for one int tracker id; it sends the same request as
     * getDriverTrackerId.
     */
    public static String getDriver(String token, int tracker_id, String from, String to) {

        String driver = "";

        try {

            // La petición se va a formar siguiendo el patrón de NavSat
            String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" + tracker_id + "]" + "&from="
                    + from + "&to=" + to + "&events=[\"driver_changed\"]";

            url = url.replace(" ", "%20");
            driver = getRequest(url); // Pedir información a NavSat con el método de API

        } catch (Exception e) {
            log.error("Error getDriver: " + e);
        }

        return driver;
    }

	public static String getDriverTrackerId(String token, int tracker_id, String from, String to) {

		String driver = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list/?hash=" + token + "&trackers=[" + tracker_id + "]" + "&from="
					+ from + "&to=" + to + "&events=[\"driver_changed\"]";


			url = url.replace(" ", "%20");
			driver = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getDriver: " + e);
		}

		return driver;
	}


    /**
     * event is wrapped as a one-element quoted array, and asc is written as true or false. event
     * sos with asc false gives events=["sos"]&ascending=false.
     */
    public static String getHistory(String token, int tracker_id, String from, String to , String event , boolean asc) {

        String history = "";

        try {

            // La petición se va a formar siguiendo el patrón de NavSat
            String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" + tracker_id + "]" + "&from="
                    + from + "&to=" + to + "&events=[\"" + event + "\"]"+"&ascending="+asc;

            url = url.replace(" ", "%20");
            history = getRequest(url); // Pedir información a NavSat con el método de API

        } catch (Exception e) {
            log.error("Error getDriver: " + e);
        }

        return history;
    }


    /**
     * Creates a zone from escaped JSON text with a fixed color. radius, lat and lng go in
     * unquoted, and tag is inserted as raw JSON, so the caller supplies the whole tags value. On
     * failure the request is printed with the token masked.
     */
    public static boolean InsertGeo(String token, String tag, String type, String label, String address, int radius,
                                    String lat, String lng) {

        // La petición se va a formar siguiendo el patrón de NavSat
        String result = "";
        String json = "";
        boolean sale = false;
        try {


            json = "zone/create?hash=" + token +
                    "&zone={" +
                    "%20%22type%22:%20%22" + type + "%22," +
                    "%20%22label%22:%20%22" + label + "%22," +
                    "%20%22address%22:%20%22" + address + "%22," +
                    "%20%22color%22:%20%22" + "E91E63" + "%22," +
                    "%20%22radius%22:%20" + radius + "," +
                    "%20%22center%22:%20{" +
                    "%20%22lat%22:%20" + lat + "," +
                    "%20%22lng%22:%20" + lng +
                    "%20}," +
                    "%20%22tags%22:%20" + tag +
                    "%20}";

            // Spaces left in label, address or any other text are escaped here, once the whole
            // template is assembled.
            json = json.replace(" ", "%20");

            result = getRequest(json);

            if (!result.startsWith("Error")) {
                sale = true;
            } else {
                System.out.println("ERROR CLONANDO");
                System.out.println(maskToken(json, token));
            }
        } catch (Exception e) {
            log.error("Error InsertGeo: " + e);
        }

        return sale;
    }




    /**
     * Builds the same zone text as InsertGeo and sends it to the same path, logging the request
     * with the token masked first. Unlike InsertGeo it prints nothing on failure.
     */
    public static boolean UpdateGeo(String token, String tag, String type, String label, String address, int radius,
                                    String lat, String lng) {

        // La petición se va a formar siguiendo el patrón de NavSat
        String result = "";
        String json = "";
        boolean sale = false;
        try {


            json = "zone/create?hash=" + token +
                    "&zone={" +
                    "%20%22type%22:%20%22" + type + "%22," +
                    "%20%22label%22:%20%22" + label + "%22," +
                    "%20%22address%22:%20%22" + address + "%22," +
                    "%20%22color%22:%20%22" + "E91E63" + "%22," +
                    "%20%22radius%22:%20" + radius + "," +
                    "%20%22center%22:%20{" +
                    "%20%22lat%22:%20" + lat + "," +
                    "%20%22lng%22:%20" + lng +
                    "%20}," +
                    "%20%22tags%22:%20" + tag +
                    "%20}";

            json = json.replace(" ", "%20");

            log.info(maskToken(json, token));
            result = getRequest(json);

            if (!result.startsWith("Error")) {
                sale = true;
            }
        } catch (Exception e) {
            log.error("Error InsertGeo: " + e);
        }

        return sale;
    }

	/**
	 * id is sent as a one-element zone_ids array.
	 */
	public static String DeleteGeo(String token, int id) {

		String exepcion = "";
		try {

			String url = "zone/delete?hash=" + token + "&zone_ids=[" + id + "]";

			url = url.replace(" ", "%20");
			exepcion = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error DeleteGeo: " + e);
		}

		return exepcion;
	}

	public static String DeletePoi(String token, int id) {

		String exepcion = "";
		try {

			String url = "place/delete?hash=" + token + "&place_id=" + id;

			url = url.replace(" ", "%20");
			exepcion = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error DeletePoi: " + e);
		}

		return exepcion;
	}


    /**
     * json is posted exactly as given and no token is added here, so any hash the endpoint needs
     * must already be inside it.
     */
    public static String CreatePoi(JSONObject json) {
        String insert = "";
        try {

            String url = "place/create";
            insert = postRequest(url,json);

        } catch (Exception e) {
            log.error("Error CreatePoi: " + e);
        }

        return insert;
    }

    /**
     * Same rule as CreatePoi: the object is posted unchanged to place/update.
     */
    public static String UpdatePoi(JSONObject json) {
        String insert = "";
        try {

            String url = "place/update";
            insert = postRequest(url,json);

        } catch (Exception e) {
            log.error("Error UpdatePoi: " + e);
        }

        return insert;
    }



	/**
	 * Reads sos history events for one tracker wrapped in brackets. getInzone and getOutzone below
	 * follow the same pattern for zone events.
	 */
	public static String getSOS(String token, String tracker_id, String from, String to) {

		String sos = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" + tracker_id + "]" + "&from="
					+ from + "&to=" + to + "&events=[\"sos\"]";

			url = url.replace(" ", "%20");
			sos = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getSOS: " + e);
		}

		return sos;

	}

	public static String getInzone(String token, String tracker_id, String from, String to) {

		String inzone = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" + tracker_id + "]" + "&from="
					+ from + "&to=" + to + "&events=[\"inzone\"]";

			url = url.replace(" ", "%20");
			inzone = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getInzone: " + e);
		}

		return inzone;
	}

	public static String getOutzone(String token, String tracker_id, String from, String to) {

		String outzone = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" + tracker_id + "]" + "&from="
					+ from + "&to=" + to + "&events=[\"outzone\"]";

			url = url.replace(" ", "%20");
			outzone = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getOutzone: " + e);
		}

		return outzone;
	}

	/**
	 * Returns the raw employee list. Individual records come from getDriverById.
	 */
	public static String getEmployeeList(String token) {

		String employee = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "employee/list?hash=" + token;
			url = url.replace(" ", "%20");
			employee = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getDriverNow: " + e);
		}

		return employee;
	}

	public static String getCanBus(String token, String tracker) {
		String canBus = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/get_diagnostics/?hash=" + token + "&tracker_id=" + tracker;
			url = url.replace(" ", "%20");
			canBus = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getCanBus: " + e);
		}

		return canBus;
	}

	/**
	 * Retrieves a generated report by id. readReport sends the identical request.
	 */
	public static String getTripReport(String token, int report_id) {
		String trip = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "report/tracker/retrieve/?hash=" + token + "&report_id=" + report_id;
			url = url.replace(" ", "%20");
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}

	/**
	 * from and to are days only: the method appends 00:00:00 and 23:59:59, and the time filter
	 * covers the full day on all seven weekdays. The plugin JSON carries max_speed, a fixed plugin
	 * id, grouping by driver and filtering. After the spaces are escaped, quotes, braces and
	 * commas are still sent raw.
	 */
	public static String reportSpeed(String token, String trackers, String from, String to, int max_speed) {

		String trip = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "report/tracker/generate/?hash=" + token + "&trackers=[" + trackers + "]" + "&from=" + from
					+ " 00:00:00" + "&to=" + to + " 23:59:59" + "&time_filter={\"from\":\"00:00:00\","
					+ "\"to\":\"23:59:59\"," + "\"weekdays\":[1,2,3,4,5,6,7]}" + "&plugin={\"min_duration_minutes\":0,"
					+ "\"plugin_id\":27," + "\"max_speed\":" + max_speed + "," + "\"group_by_driver\":true,"
					+ "\"filter\":true}";

			url = url.replace(" ", "%20");
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}

	/**
	 * Generates a report for one employee id with a fixed plugin configuration in which max_speed
	 * becomes speed_limit. Spaces inside the plugin text are escaped along with those before the
	 * appended times. The masked URL is logged before sending.
	 */
	public static String EcoEmployee(String token, int employees, String from, String to, int max_speed) {

		String trip = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "report/tracker/generate/?hash=" + token + "&employees=[" + employees + "]" + "&from=" + from
					+ " 00:00:00" + "&to=" + to + " 23:59:59" + "&time_filter={\"from\":\"00:00:00\","
					+ "\"to\":\"23:59:59\"," + "\"weekdays\":[1,2,3,4,5,6,7]}" + "&plugin= {" + "\"speed_limit\":"
					+ max_speed + "," + "\"idling_penalty\": 5," + "\"min_speeding_duration\": 1,"
					+ "\"min_idling_duration\": 5," + "\"use_vehicle_speed_limit\": true," + "\"plugin_id\": 82,"
					+ " \"show_seconds\": false" + " }";

			url = url.replace(" ", "%20");
			log.info(maskToken(url, token));
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}

	/**
	 * Takes the plugin configuration as JSON text instead of fixed values. The text is parsed
	 * before the try block, so malformed JSON throws JSONException to the caller rather than
	 * returning an empty string. The parsed object is then written back compactly, with keys in
	 * the order JSONObject chooses.
	 */
	public static String EcoEmployeeJSON(String token, int employees, String from, String to, String json) {
		String trip = "";

		JSONObject obj = new JSONObject(json);
		try {

			String url = "report/tracker/generate/?hash=" + token + "&employees=[" + employees + "]" + "&from=" + from
					+ " 00:00:00" + "&to=" + to + " 23:59:59" + "&time_filter={\"from\":\"00:00:00\","
					+ "\"to\":\"23:59:59\"," + "\"weekdays\":[1,2,3,4,5,6,7]}" + "&plugin=" + obj;

			url = url.replace(" ", "%20");
			log.info(maskToken(url, token));
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}

	/**
	 * Same as EcoEmployee, but for one tracker id given as text and with a different fixed plugin
	 * id.
	 */
	public static String EcoTracker(String token, String tracker, String from, String to, int max_speed) {

		String trip = "";

		try {

			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "report/tracker/generate/?hash=" + token + "&trackers=[" + tracker + "]" + "&from=" + from
					+ " 00:00:00" + "&to=" + to + " 23:59:59" + "&time_filter={\"from\":\"00:00:00\","
					+ "\"to\":\"23:59:59\"," + "\"weekdays\":[1,2,3,4,5,6,7]}" + "&plugin= {" + "\"speed_limit\":"
					+ max_speed + "," + "\"idling_penalty\": 5," + "\"min_speeding_duration\": 1,"
					+ "\"min_idling_duration\": 5," + "\"use_vehicle_speed_limit\": true," + "\"plugin_id\": 46,"
					+ " \"show_seconds\": false" + " }";

			url = url.replace(" ", "%20");
			log.info(maskToken(url, token));
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}

	public static String EcoTrackerJSON(String token, String tracker, String from, String to, String json) {
		String trip = "";

		// The plugin id is swapped by plain text replacement before parsing, so it only happens
		// when the text holds exactly "plugin_id": 82 with one space after the colon.
		// "plugin_id":82 passes through unchanged.
		json = json.replace("\"plugin_id\": 82", "\"plugin_id\": 46");

		JSONObject obj = new JSONObject(json);
		try {

			String url = "report/tracker/generate/?hash=" + token + "&trackers=[" + tracker + "]" + "&from=" + from
					+ " 00:00:00" + "&to=" + to + " 23:59:59" + "&time_filter={\"from\":\"00:00:00\","
					+ "\"to\":\"23:59:59\"," + "\"weekdays\":[1,2,3,4,5,6,7]}" + "&plugin=" + obj;

			url = url.replace(" ", "%20");
			log.info(maskToken(url, token));
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}



	/**
	 * Sends the same report request as CanBusTrackerJSON, with no plugin id swap. Malformed json
	 * throws to the caller before the try block.
	 */
	public static String GeoTrackerJSON(String token, String tracker, String from, String to, String json) {
		String geo = "";

		JSONObject obj = new JSONObject(json);
		try {

			String url = "report/tracker/generate/?hash=" + token + "&trackers=[" + tracker + "]" + "&from=" + from
					+ " 00:00:00" + "&to=" + to + " 23:59:59" + "&time_filter={\"from\":\"00:00:00\","
					+ "\"to\":\"23:59:59\"," + "\"weekdays\":[1,2,3,4,5,6,7]}" + "&plugin=" + obj;

			url = url.replace(" ", "%20");
			log.info(maskToken(url, token));
			geo = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return geo;
	}

	/**
	 * Same shape as GeoTrackerJSON; everything specific to the report comes from the caller's
	 * plugin JSON.
	 */
	public static String CanBusTrackerJSON(String token, String tracker, String from, String to, String json) {
		String trip = "";

		JSONObject obj = new JSONObject(json);
		try {

			String url = "report/tracker/generate/?hash=" + token + "&trackers=[" + tracker + "]" + "&from=" + from
					+ " 00:00:00" + "&to=" + to + " 23:59:59" + "&time_filter={\"from\":\"00:00:00\","
					+ "\"to\":\"23:59:59\"," + "\"weekdays\":[1,2,3,4,5,6,7]}" + "&plugin=" + obj;

			url = url.replace(" ", "%20");
			log.info(maskToken(url, token));
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}

	/**
	 * tracker_id is an int, so the sensor list request needs no escaping.
	 */
	public static String getTrackerSensor(String token, int tracker_id) {
		String trip = "";

		try {

			String url = "tracker/sensor/list?hash=" + token + "&tracker_id=" + tracker_id;

			url = url.replace(" ", "%20");
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTrackerSensor: " + e);
		}

		return trip;
	}

	/**
	 * Sends the same retrieve request as getTripReport.
	 */
	public static String readReport(String token, int report_id) {
		String trip = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "report/tracker/retrieve/?hash=" + token + "&report_id=" + report_id;
			url = url.replace(" ", "%20");
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}

	/**
	 * Deletes a generated report by id and returns the raw reply.
	 */
	public static String deleteReport(String token, int report_id) {
		String trip = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "report/tracker/delete/?hash=" + token + "&report_id=" + report_id;
			url = url.replace(" ", "%20");
			trip = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}


	public static String getTask(String token) {

		String rutas = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "task/list?hash=" + token;
			url = url.replace(" ", "%20");
			rutas = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getRutas: " + e);
		}
		return rutas;
	}


    /**
     * tracker_id and filter are each wrapped as one-element arrays, with the filter quoted:
     * tracker 5 and filter x give trackers=[5]&filters=["x"].
     */
    public static String getTaskFilter(String token, String tracker_id,String filter) {

        String rutas = "";
        try {
            // La petición se va a formar siguiendo el patrón de NavSat
            String url = "task/list?hash=" + token+"&trackers=["+tracker_id+"]"+"&filters=[\""+filter+"\"]";
            url = url.replace(" ", "%20");
            rutas = getRequest(url); // Pedir información a NavSat con el método de API
        } catch (Exception e) {
            log.error("Error getTaskFilter: " + e);
        }
        return rutas;
    }

	/**
	 * Uses the same array wrapping as getTaskFilter, with the caller's window added; spaces in
	 * from and to are escaped.
	 */
	public static String getTaskRouteFilter(String token, String tracker_id,String filter,String from , String to) {

		String rutas = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "task/route/list?hash=" + token+"&trackers=["+tracker_id+"]&from="
					+from+"&to="+to+"&filters=[\""+filter+"\"]";
			url = url.replace(" ", "%20");
			rutas = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getTaskFilter: " + e);
		}
		return rutas;
	}

	/**
	 * route_id is sent as given.
	 */
	public static String deleteTaskRouteFilter(String token,String route_id) {

		String rutas = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "task/route/delete?hash=" + token+"&route_id="+route_id;
			url = url.replace(" ", "%20");
			rutas = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error deleteTaskRouteFilter: " + e);
		}
		return rutas;
	}

    /**
     * checkpoint_id is sent as given to read a single checkpoint.
     */
    public static String getTaskCheckpoint(String token , String checkpoint_id) {

        String rutas = "";
        try {
            // La petición se va a formar siguiendo el patrón de NavSat
            String url = "task/checkpoint/read?hash=" + token + "&checkpoint_id="+checkpoint_id;
            url = url.replace(" ", "%20");
            rutas = getRequest(url); // Pedir información a NavSat con el método de API
        } catch (Exception e) {
            log.error("Error getTaskCheckpoint: " + e);
        }
        return rutas;
    }



	public static String getRoute(String token) {
		String rutas = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "task/route/list?hash=" + token ;
			url = url.replace(" ", "%20");
			rutas = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getRutas: " + e);
		}
		return rutas;
	}


    /**
     * Lists routes within the caller's window, with no tracker or filter restriction.
     */
    public static String getRouteFilterDate(String token ,String from , String to) {
        String rutas = "";
        try {
            // La petición se va a formar siguiendo el patrón de NavSat
            String url = "task/route/list?hash=" + token +"&from="+from+"&to="+to;
            url = url.replace(" ", "%20");
            rutas = getRequest(url); // Pedir información a NavSat con el método de API
        } catch (Exception e) {
            log.error("Error getRutas: " + e);
        }
        return rutas;
    }

	/**
	 * checkpoint_ids is inserted as given, so the caller supplies its list brackets.
	 */
	public static String getCheckpoint(String token , String checkpoint_ids) {
		String point = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "task/checkpoint/list?hash=" + token + "&checkpoint_ids="+checkpoint_ids;
			url = url.replace(" ", "%20");
			point = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getCheckpoint: " + e);
		}
		return point;
	}

	public static String getPlace(String token) {
		String point = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "place/list?hash=" + token;
			url = url.replace(" ", "%20");
			point = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getPlace: " + e);
		}
		return point;
	}





	/**
	 * command and type are inserted unescaped apart from spaces, so characters such as & or #
	 * inside a command must already be encoded by the caller.
	 */
	public static String sendCommand(String token, String device_id,String command , String type) {

		String response = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "panel/tracker/raw_command/send?hash=" + token+"&device_id="+device_id+"&command="+command+"&type="+type;

			url = url.replace(" ", "%20");

			response = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error sendCommand: " + e);
		}

		return response;
	}

	/**
	 * Returns the raw panel tracker list.
	 */
	public static String panelTrackerList(String token)  {

		String response = "";

		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "panel/tracker/list?hash=" + token;

			url = url.replace(" ", "%20");
			response = getRequest(url); // Pedir información a NavSat con el método de API

		} catch (Exception e) {
			log.error("Error panelTrackerList: " + e);
		}

		return response;
	}


	/**
	 * Sends a text through the INJECTOR base, using path segments for a fixed counter list, the
	 * recipient, the subject and the message. Only spaces in the subject and message are escaped,
	 * so a slash in either adds path segments. Success is any reply that does not start with
	 * Error.
	 */
	public static boolean SendMessage(String correo, String subject, String mensaje) {

		String result = "";
		String subj = "";
		String msj = "";
		boolean sale = false;

		try {
			subj = subject.replace(" ", "%20"); // Convertir a formato NavSat
			msj = mensaje.replace(" ", "%20"); // Convertir a formato NavSat

			// injector/0/1/*counter*/*correo_destino*/*Asunto*/*Texto*
			String url = INJECTOR + "injector/0/1/61066441,61748998,60691589/"+correo.trim()+"/"+subj.trim()+"/"+msj.trim();

			result = getRequest(url); // Pedir información a NavSat con el método de API

			if (!result.startsWith("Error")) {
				sale = true;
			}

		} catch (Exception e) {
			log.error("Error getIdleEvents: " + e);
		}

		return sale;
	}

    /**
     * route and checkpoints are inserted as their JSON text with only spaces escaped, and
     * create_form is always true. The request is printed with the token masked before sending.
     */
    public static String createTaskRoute(String token , JSONObject route, JSONArray checkpoints , int form_template_id) {
        String insert = "";
        try {

            String url = "task/route/create?hash=" + token +"&route="+route.toString()+"&checkpoints="+checkpoints.toString()+
                    "&create_form="+true+"&form_template_id="+form_template_id;


            url = url.replace(" ", "%20");
            System.out.println("Creando ruta: "+maskToken(url, token));

            insert = getRequest(url);
        } catch (Exception e) {
            log.error("Error createTaskRoute: " + e);
        }
        return insert;
    }

    /**
     * Posts json unchanged; nothing is added here, so the caller's object must already hold the
     * hash and the route data.
     */
    public static String createTaskRoutePost(JSONObject json) {
        String insert = "";
        try {
            String url = "task/route/create";
			insert = postRequest(url,json);

        } catch (Exception e) {
            log.error("Error createTaskRoute: " + e);
        }
        return insert;
    }

    /**
     * Same rule as createTaskRoutePost, but sent to task/route/update.
     */
    public static String updateTaskRoutePost(JSONObject json) {
        String insert = "";
        try {
            String url = "task/route/update";
            insert = postRequest(url,json);

        } catch (Exception e) {
            log.error("Error createTaskRoute: " + e);
        }
        return insert;
    }

    /**
     * Returns the raw form template list.
     */
    public static String listTemplate(String token) {
        String insert = "";
        try {

            String url = "form/template/list?hash=" + token;
            url = url.replace(" ", "%20");
            insert = getRequest(url);
        } catch (Exception e) {
            log.error("Error createTaskRoute: " + e);
        }
        return insert;
    }

	public static String getTrackerGroups(String token) {
		String point = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/group/list?hash=" + token;
			url = url.replace(" ", "%20");
			point = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getPlace: " + e);
		}
		return point;
	}

	/**
	 * trackers is inserted as given, with no brackets added; group is sent as the id.
	 */
	public static String asignTrackersGroup(String token , int group , String trackers) {
		String point = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/group/assign?hash=" + token + "&trackers=" + trackers +"&id="+group;
			url = url.replace(" ", "%20");
			point = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getPlace: " + e);
		}
		return point;
	}

	/**
	 * Spaces in title are escaped by the replace; color goes in as given.
	 */
	public static String UpdateTrackersGroup(String token , int group , String title, String color) {
		String point = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "tracker/group/update?hash=" + token + "&id=" + group + "&title=" + title + "&color="+color;
			url = url.replace(" ", "%20");
			point = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getPlace: " + e);
		}
		return point;
	}

	/**
	 * limit and offset are sent as plain numbers, and spaces in from and to are escaped.
	 */
	public static String GetAuditLog(String token , String from , String to , int limit , int offset) {
		String point = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "user/audit/log/list?hash=" + token + "&from=" + from + "&to=" + to +"&limit="+limit+"&offset="+offset;
			url = url.replace(" ", "%20");
			point = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error GetAuditLog: " + e);
		}
		return point;
	}

	/**
	 * Builds the full report request as a JSON body and posts it. It applies a daily time window
	 * from start to end on all weekdays and a fixed plugin configuration. tracker is parsed before
	 * the try, so non-numeric text throws NumberFormatException to the caller. from and to are
	 * sent as given.
	 */
	public static String tripReport(String token, String tracker , String from , String to , String start , String end) {

		String trip = "";
		// org.json writes the int arrays as JSON arrays, so tracker 42 becomes "trackers":[42] and
		// weekdays becomes [1,2,3,4,5,6,7].
		int weekdays [] = {1, 2, 3, 4, 5 ,6 , 7};
		int trackerA[] = new int[1];
		trackerA[0] = Integer.parseInt(tracker);

		try {

			JSONObject timeFilter = new JSONObject();
			timeFilter.put("from", start);
			timeFilter.put("to", end);
			timeFilter.put("weekdays", weekdays);

			JSONObject plugin = new JSONObject();
			plugin.put("show_seconds", false);
			plugin.put("include_summary_sheet_only", false);
			plugin.put("split", false);
			plugin.put("show_idle_duration", false);
			plugin.put("plugin_id", 4);
			plugin.put("show_coordinates", false);
			plugin.put("filter", false);
			plugin.put("group_by_driver", false);

			JSONObject obj = new JSONObject();
			obj.put("trackers", trackerA);
			obj.put("from", from);
			obj.put("to", to);
			obj.put("time_filter", timeFilter);
			obj.put("plugin", plugin);
			obj.put("hash", token);


			String url = "report/tracker/generate";
			log.info(url);
			trip = postRequest(url,obj); // Pedir información a NavSat con el método de API
			log.info(trip);
		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}


	/**
	 * Sends the same request as tripReport, but for whole days: from and to get 00:00:00 and
	 * 23:59:59 appended, and the time filter spans the full day. Here the tracker is parsed inside
	 * the try, so non-numeric text is logged and the empty string is returned.
	 */
	public static String tripReportAll(String token, String tracker , String from , String to) {

		String trip = "";

		try {

			int weekdays [] = {1, 2, 3, 4, 5 ,6 , 7};
			int trackerA[] = new int[1];
			trackerA[0] = Integer.parseInt(tracker);

			JSONObject timeFilter = new JSONObject();
			timeFilter.put("from", "00:00:00");
			timeFilter.put("to", "23:59:59");
			timeFilter.put("weekdays", weekdays);

			JSONObject plugin = new JSONObject();
			plugin.put("show_seconds", false);
			plugin.put("include_summary_sheet_only", false);
			plugin.put("split", false);
			plugin.put("show_idle_duration", false);
			plugin.put("plugin_id", 4);
			plugin.put("show_coordinates", false);
			plugin.put("filter", false);
			plugin.put("group_by_driver", false);

			JSONObject obj = new JSONObject();
			obj.put("trackers", trackerA);
			obj.put("from", from+ " 00:00:00");
			obj.put("to", to+" 23:59:59");
			obj.put("time_filter", timeFilter);
			obj.put("plugin", plugin);
			obj.put("hash", token);

			String url = "report/tracker/generate";
			log.info(url);
			trip = postRequest(url,obj); // Pedir información a NavSat con el método de API
			log.info(trip);
		} catch (Exception e) {
			log.error("Error getTripReport: " + e);
		}

		return trip;
	}


	/**
	 * Asks for tracks with filter and include_gsm_lbs on and split off. tracker is sent untrimmed,
	 * and spaces in from and to are escaped.
	 */
	public static String trackList(String token, String tracker , String from , String to) {
		String point = "";
		try {
			// La petición se va a formar siguiendo el patrón de NavSat
			String url = "track/list?hash=" + token + "&tracker_id=" + tracker+ "&filter=true&include_gsm_lbs=true&split=false" +"&from="+from
					+"&to="+to;
			url = url.replace(" ", "%20");
			point = getRequest(url); // Pedir información a NavSat con el método de API
		} catch (Exception e) {
			log.error("Error getPlace: " + e);
		}
		return point;
	}

}
