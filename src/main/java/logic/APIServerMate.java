/*
 * Wraps a remote fleet-tracking HTTP API as static methods: each builds a query path, sends it
 * through getRequest or postRequest, and returns the raw response text or a few parsed model
 * objects. Relative paths are resolved against the API base, while absolute URLs such as the
 * message injector are used unchanged. Most calls need a session hash, obtained first from
 * getToken, getTokenPost or getAdminToken and passed in as token. Failures never throw to the
 * caller; they show up as an empty string, a text starting with "Error", an empty list, false or
 * null. The time helpers produce pre-encoded date-time strings for the many history and report
 * windows.
 */
package logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

public class APIServerMate {

    private static Logger log = Logger.getLogger(APIServerMate.class);
    /**
     * Base for every relative path. The trailing slash matters because paths are appended by plain
     * concatenation, so "user/get_info?hash=..." follows it directly. Like the other settings it
     * is read once, when the class is initialised, so changing the system property afterwards has
     * no effect.
     */
    private static String API = System.getProperty("APIServerMate.url", "https://api.navixy.com/v2/");
    /**
     * Base for SendMessage. It stays absolute, and getRequest only prefixes API to text that does
     * not start with "http", so this address is used as given.
     */
    private static String INJECTOR = System.getProperty("APIServerMate.injector", "http://messages.example/bi/");
    /**
     * Panel credentials, used only by getAdminToken. They are read from system properties once, at
     * class initialisation.
     */
    private static String ADMIN_LOGIN = System.getProperty("APIServerMate.adminLogin", "ADMIN_LOGIN");
    private static String ADMIN_PASSWORD = System.getProperty("APIServerMate.adminPassword", "ADMIN_PASSWORD");

    /**
     * Performs a GET and has three outcomes. On HTTP 200 it returns the body. On any other status
     * it returns text starting with "Error: " followed by the code and, when available, the
     * message. When opening, sending or reading fails it returns the empty string. The url is
     * resolved against API unless it already starts with "http".
     */
    public static String getRequest(String url) {
        String linea = "";
        String resultado = "";
        try {
            // For example, getUserInfo passes "user/get_info?hash=abc", which becomes API followed
            // by that path, while SendMessage passes a full INJECTOR address, which is kept as it
            // is.
            URL finalURL = new URL(url.startsWith("http") ? url : API + url);
            HttpURLConnection con = (HttpURLConnection) finalURL.openConnection();
            con.setRequestMethod("GET");
            // getResponseCode is the call that actually sends the request and waits for the
            // status. A refused connection or unknown host throws here and reaches the IOException
            // handler while resultado is still empty.
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                // Lines are appended without separators, so the returned text has no line breaks.
                // JSON bodies stay valid, but lines of plain text would run together.
                while ((linea = br.readLine()) != null) {
                    resultado += linea;
                }
                br.close();
                return resultado;
            } else {
                // getResponseMessage can fail on its own, so the status code alone is kept as a
                // fallback. Callers test startsWith("Error") to recognise this branch.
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
     * Sends json as a UTF-8 JSON body to API plus url and reads the reply exactly as getRequest
     * does, with the same three outcomes. The url is always treated as a relative path, so
     * absolute addresses are not supported here. Nothing is added to the body, so callers put the
     * session hash inside json themselves. json must be non-null: it is serialised before the try
     * block, so a null argument throws a NullPointerException straight to the caller.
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
            // HttpURLConnection only provides a body stream once output is enabled; without this
            // call getOutputStream throws a ProtocolException.
            con.setDoOutput(true);

            // The body must be written completely, and its stream closed by try-with-resources,
            // before getResponseCode is called, because reading the status ends the request phase.
            // Moving the status read above this block would leave no way to attach the body.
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
    /**
     * Returns the shifted current time moved by dias days, formatted as the day string, an encoded
     * space and the time string. With dias = 1 and the shifted clock at 09:30, the result is the
     * next day followed by %20 and the 09:30 time part; a negative dias moves backwards. On any
     * failure the error is logged and the empty string is returned.
     */
    public static String getTomorrow(int dias) {
        String t1 = "";
        String t2 = "";
        String time = "";
        try {
            Date fecha = DateTimeUtil.addHoursToDate(DateTimeUtil.getNow(), -6.0);// desfase horario de -6 horas
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fecha);
            // Calendar.add carries into larger fields, so adding a day on the last day of a month
            // or year lands correctly in the next one.
            calendar.add(Calendar.DAY_OF_YEAR, dias);
            t1 = DateTimeUtil.dateToDayString(calendar.getTime());
            t2 = DateTimeUtil.dateToTimeString(calendar.getTime());
            // The space is written as %20 because callers such as getTerminales and getTripCost
            // put this value into a URL without further encoding.
            time = t1 + "%20" + t2;
        } catch (Exception e) {
            log.error("Error getTomorrow: " + e);
        }
        return time;
    }

    /**
     * Midnight at the start of the current day on the shifted clock, formatted like getTomorrow
     * with a fixed 00:00:00 time part. getParadasYesterdayToday uses it as the end of its window.
     */
    public static String getToday() {
        String t1 = "";
        String time = "";
        try {
            Date fecha = DateTimeUtil.addHoursToDate(DateTimeUtil.getNow(), -6.0);// desfase horario de -6 horas
            t1 = DateTimeUtil.dateToDayString(fecha);
            time = t1 + "%20" + "00:00:00";
        } catch (Exception e) {
            log.error("Error getTomorrow: " + e);
        }
        return time;
    }

    /**
     * Shifted current time moved by min minutes, in the same format as getTomorrow. The history
     * helpers call it with -15 to start their window 15 minutes back; the minute addition carries
     * into hours and days, so -15 at 00:05 on the shifted clock gives 23:50 on the previous day.
     */
    public static String getHourConvert(int min) {
        String t1 = "";
        String t2 = "";
        String time = "";
        try {
            Date fecha = DateTimeUtil.addHoursToDate(DateTimeUtil.getNow(), -6.0);// desfase horario de -6 horas
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fecha);
            calendar.add(Calendar.MINUTE, min);
            t1 = DateTimeUtil.dateToDayString(calendar.getTime());
            t2 = DateTimeUtil.dateToTimeString(calendar.getTime());
            time = t1 + "%20" + t2;
        } catch (Exception e) {
            log.error("Error getHourConvert: " + e);
        }
        return time;
    }

    /**
     * Midnight at the start of the previous day on the shifted clock. Together with getToday it
     * spans one whole day: from yesterday 00:00:00 up to today 00:00:00.
     */
    public static String getYesterday() {
        String t1 = "";
        String time = "";
        try {
            Date fecha = DateTimeUtil.addHoursToDate(DateTimeUtil.getNow(), -6.0);// desfase horario de -6 horas
            fecha = DateTimeUtil.addDaysToDate(fecha, -1);
            t1 = DateTimeUtil.dateToDayString(fecha);
            time = t1 + "%20" + "00:00:00";
        } catch (Exception e) {
            log.error("Error getHourConvert: " + e);
        }
        return time;
    }

    /**
     * Logs in with user credentials through a GET query and returns the session hash from the
     * reply's hash field. Both values are trimmed and URL-encoded, so characters such as & or
     * spaces in a password cannot break the query. A null user or password throws inside the try,
     * is logged, and the empty string is returned.
     */
    public static String getToken(String user, String password) {
        String token = "";
        try {
            String url = "user/auth?login=" + URLEncoder.encode(user.trim(), "UTF-8") + "&password=" + URLEncoder.encode(password.trim(), "UTF-8");
            token = getRequest(url);
            // Only replies starting with "Error" skip parsing, and such text is returned
            // unchanged. For an empty reply, a non-JSON body or JSON without hash, the parse
            // throws and is logged, and token keeps what it last held: the empty string or the raw
            // body. Callers therefore cannot treat every result as a hash.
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
     * Performs the same login as getToken but sends the credentials in a JSON body, so they are
     * not part of the URL and need no URL encoding. The bare "?login" left in the path carries no
     * value; the body fields hold the credentials. Result handling is the same as in getToken.
     */
    public static String getTokenPost(String user, String password) {
        String token = "";
        try {
            String url = "user/auth?login";
            JSONObject json = new JSONObject();
            json.put("login",user.trim());
            json.put("password",password.trim());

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
     * Logs in through the panel/account/auth path with ADMIN_LOGIN and ADMIN_PASSWORD and returns
     * the hash, the error text or the raw reply, just as getToken does. Each call performs a fresh
     * login; nothing is cached between calls.
     */
    public static String getAdminToken() {
        String token = "";
        try {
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
     * Returns the raw sub-user list. The token is trimmed here, unlike most of the later methods,
     * which insert it as given.
     */
    public static String subUserList(String token) {
        String SubUserInfo = "";
        try {
            String url = "subuser/list?hash=" + token.trim();
            SubUserInfo = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSubUserInfo: " + e);
        }
        return SubUserInfo;
    }

    /**
     * Returns the raw security group list; the token is trimmed first.
     */
    public static String securityGroup(String token) {
        String SubUserInfo = "";
        try {
            String url = "subuser/security_group/list?hash=" + token.trim();
            SubUserInfo = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSubUserInfo: " + e);
        }
        return SubUserInfo;
    }



    /**
     * Lists the trackers bound to one sub-user. The reply is returned unparsed.
     */
    public static String subUserTrackers(String token, int subuser_id) {
        String SubUserInfo = "";
        try {
            String url = "subuser/tracker/list?hash=" + token.trim() + "&subuser_id="+subuser_id;
            SubUserInfo = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSubUserInfo: " + e);
        }
        return SubUserInfo;
    }

    /**
     * Registers a sub-user by putting a hand-built JSON object in the user parameter. String
     * fields go through JSONObject.quote, which adds the surrounding quotes and escapes embedded
     * quotes and backslashes; the whole object is then URL-encoded, so a value like A "B" C
     * arrives intact. security_group_id and activated are written raw, so a null activated becomes
     * the literal null. legal_type is always individual. The password is sent both inside the
     * object and as a separate parameter.
     */
    public static String subUserInsert(String token,String first_name,String last_name,String phone,String login,Boolean activated,String password,int security_group_id) {
        String insert = "";
        try {
            String url = "subuser/register?hash=" + token
                        + "&user=" + URLEncoder.encode("{"
                        + "\"security_group_id\":"+security_group_id+","
                        + "\"first_name\":"+ JSONObject.quote(first_name) +","
                        + "\"last_name\":"+ JSONObject.quote(last_name) +","
                        + "\"phone\":"+ JSONObject.quote(phone) +","
                        + "\"login\":"+ JSONObject.quote(login) +","
                        + "\"activated\":"+ activated +","
                        + "\"password\":"+ JSONObject.quote(password) +","
                        + "\"legal_type\": \"individual\""
                        + "}", "UTF-8")
                        + "&password="+URLEncoder.encode(password, "UTF-8");
            // URLEncoder has already turned the spaces in the user and password values into +, so
            // this replacement can only affect spaces in the token.
            url = url.replace(" ","%20");
            insert = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSubUserInfo: " + e);
        }
        return insert;
    }

    /**
     * Uses the same encoding as subUserInsert, but the object carries the id of the sub-user to
     * change and no password. Every listed field is always sent; none can be left out of the
     * update.
     */
    public static String subUserEdit(String token,int id,String first_name,String last_name,String phone,String login,Boolean activated,int security_group_id) {
        String insert = "";
        try {
            String url = "subuser/update?hash=" + token
                    + "&user=" + URLEncoder.encode("{"
                    + "\"id\":" + id + ","
                    + "\"activated\":" + activated + ","
                    + "\"login\":" + JSONObject.quote(login) + ","
                    + "\"first_name\":" + JSONObject.quote(first_name) + ","
                    + "\"last_name\":" + JSONObject.quote(last_name) + ","
                    + "\"legal_type\": \"individual\","
                    + "\"phone\":" + JSONObject.quote(phone) + ","
                    + "\"security_group_id\":" + security_group_id
                    + "}", "UTF-8");
            url = url.replace(" ","%20");
            insert = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSubUserInfo: " + e);
        }
        return insert;
    }

    /**
     * Deletes one sub-user by id. Only spaces in the token can be affected by the replacement.
     */
    public static String subUserDelete(String token,int subuser_id) {
        String insert = "";
        try {
            String url = "subuser/delete?hash=" + token
                    + "&subuser_id="+subuser_id;
            url = url.replace(" ","%20");
            insert = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSubUserInfo: " + e);
        }
        return insert;
    }

    /**
     * Binds trackers to a sub-user through a GET query. trackers is inserted exactly as given, so
     * it must already be in the form the API reads, such as a JSON array text; only spaces are
     * encoded.
     */
    public static String trackerBind(String token,String trackers,int subuser_id) {
        String insert = "";
        try {
            String url = "subuser/tracker/bind?hash=" + token + "&subuser_id="+subuser_id + "&trackers="+trackers;
            url = url.replace(" ","%20");
            insert = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSubUserInfo: " + e);
        }
        return insert;
    }
    /**
     * POST version of trackerBind. The hash, the sub-user id and the trackers all travel in the
     * JSON body, and the list is serialised as a JSON array, so a list of 12 and 34 becomes
     * [12,34].
     */
    public static String trackerBindPost(String token,List<Integer> trackers,int subuser_id) {
        String insert = "";
        try {
            String url = "subuser/tracker/bind";
            JSONObject obj = new JSONObject();
            obj.put("hash",token);
            obj.put("subuser_id",subuser_id);
            obj.put("trackers",trackers);

            insert = postRequest(url,obj);
        } catch (Exception e) {
            log.error("Error getSubUserInfo: " + e);
        }
        return insert;
    }

    /**
     * Counterpart of trackerBind that takes trackers in the same raw format.
     */
    public static String trackerUnbind(String token,String trackers,int subuser_id) {
        String insert = "";
        try {
            String url = "subuser/tracker/unbind?hash=" + token + "&subuser_id="+subuser_id + "&trackers="+trackers;
            url = url.replace(" ","%20");
            insert = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSubUserInfo: " + e);
        }
        return insert;
    }

    /**
     * Returns the raw account information for the session; the token is trimmed.
     */
    public static String getUserInfo(String token) {
        String userInfo = "";
        try {
            String url = "user/get_info?hash=" + token.trim();
            userInfo = getRequest(url);
        } catch (Exception e) {
            log.error("Error getUserInfo: " + e);
        }
        return userInfo;
    }

    /**
     * Despite its name, this returns the raw vehicle list, the same request getVehicleList makes
     * except that the token is trimmed.
     */
    public static String getTracker(String token) {
        String trackers_id = "";
        try {
            String url = "vehicle/list/?hash=" + token.trim();
            trackers_id = getRequest(url);

        } catch (Exception e) {
            log.error("Error getTracker: " + e);
        }
        return trackers_id;
    }

    /**
     * Fetches the vehicle list and builds a NavmiVeh for each vehicle that has a tag matching tag.
     * label, model and subtype fall back to Desconocido when absent, while tracker_id and
     * reg_number are required. Each vehicle is added at most once because the tag loop breaks
     * after the first successful build. An error outside the per-vehicle handler, such as an
     * unparseable list, is logged and ends the scan; the vehicles found so far are returned.
     */
    public static ArrayList<NavmiVeh> getTrackerInfo(String tag, String token) {
        ArrayList<NavmiVeh> trackersArray = new ArrayList<NavmiVeh>();
        NavmiVeh aux = null;
        try {

            String trackers_info = getVehicleList(token);
            JSONObject obj = new JSONObject(trackers_info);
            JSONArray jaTracker = obj.getJSONArray("list");
            for (int i = 0; i < jaTracker.length(); i++) {
                JSONObject objVeh = jaTracker.getJSONObject(i);
                // The whole serialised object is searched for the text tags, which also succeeds
                // when that word appears inside a value. If the key itself is absent, getJSONArray
                // then throws, and the outer catch ends the scan for all remaining vehicles.
                if (objVeh.toString().contains("tags")) {
                    JSONArray jaTag = objVeh.getJSONArray("tags");
                    for (int j = 0; j < jaTag.length(); j++) {
                        // A tag matches when its text contains the trimmed argument as a
                        // substring, so tag 5 matches elements 5, 15 and 51 alike. The elements
                        // themselves are not trimmed.
                        if (jaTag.get(j).toString().contains(tag.trim())) {
                            try {
                                aux = new NavmiVeh();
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
                                    // A missing tracker_id is ignored on this line, but the next
                                    // line reads it again without a guard, so such a vehicle still
                                    // fails and goes to the handler below.
                                    aux.setMzoneScopeID(String.valueOf(objVeh.getInt("tracker_id")));
                                } catch (Exception e) {
                                }
                                aux.setUnitId(Integer.toString(objVeh.getInt("tracker_id")));
                                aux.setRegistration(objVeh.getString("reg_number"));
                                // The modification time is the current UTC time, and the scope
                                // type and year are the same fixed values for every vehicle,
                                // whatever the reply contains.
                                aux.setModifiedDateUTC(DateTimeUtil.getNowUTC());
                                aux.setMzoneScopeTypeId("mzone");
                                aux.setAño(2018);

                                System.out.println(i + " UnitId: " + aux.getUnitId() + ", Label: " + aux.getDescription() + ", Marca: " + aux.getMarca() + ", Modelo: " + aux.getModelo() + ", Placa: " + aux.getRegistration());
                                trackersArray.add(aux);
                                break;

                            } catch (Exception e) {
                                System.out.println("MALAS: " + i + " UnitId: " + aux.getUnitId() + ", Label: " + aux.getDescription() + ", Marca: " + aux.getMarca() + ", Modelo: " + aux.getModelo() + ", Placa: " + aux.getRegistration());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error getTrackerInfo: " + e);
        }
        return trackersArray;
    }

    /**
     * Returns the trimmed tag as soon as any vehicle's tag array contains it as text. Otherwise it
     * returns N/A when at least one vehicle was checked, or the empty string when the list is
     * empty or cannot be read. The test runs on the serialised array, so tag 5 also matches an
     * array holding 15.
     */
    public static String containsTag(String tag, String token) {
        String tracker = "";
        try {
            String trackers_info = getVehicleList(token);
            JSONObject object = new JSONObject(trackers_info);
            JSONArray jArray = object.getJSONArray("list");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject vehicle = jArray.getJSONObject(i);
                if (vehicle.toString().contains("tags")) {
                    JSONArray tagArray = vehicle.getJSONArray("tags");
                    if (tagArray.toString().contains(tag.trim())) {
                        return tag.trim();
                    } else {
                        tracker = "N/A";
                    }
                } else {
                    tracker = "N/A";
                }
            }
        } catch (Exception e) {
            log.error("Error searchTag: " + e);
        }
        return tracker;
    }


    /**
     * Maps every vehicle in the list to a NavmiVeh holding id, unit id, label and registration,
     * with no tag filtering. A missing tracker_id gives a unit id of "0". A missing id, label or
     * reg_number drops that vehicle silently, with nothing logged.
     */
    public static ArrayList<NavmiVeh> getAllTrackers(String token) {
        ArrayList<NavmiVeh> trackers = new ArrayList<NavmiVeh>();
        NavmiVeh aux = null;
        try {
            String trackers_info = getVehicleList(token);
            JSONObject object = new JSONObject(trackers_info);
            JSONArray jArray = object.getJSONArray("list");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject t = jArray.getJSONObject(i);
                // Reset for each vehicle so that a missing tracker_id yields 0 instead of the
                // previous vehicle's value.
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
        } catch (Exception e) {
            log.error("Error searchTag: " + e);
        }
        return trackers;
    }

    /**
     * Follows the same pattern over the tracker list. A missing id becomes 0. label, the source
     * object with its id and device_id, and the clone flag are required; when any of them is
     * missing the tracker is skipped without logging.
     */
    public static ArrayList<NavmiTracker> getTrackers(String token) {
        ArrayList<NavmiTracker> trackers = new ArrayList<NavmiTracker>();
        NavmiTracker aux = null;
        try {
            String trackers_info = getTrackerList(token);
            JSONObject object = new JSONObject(trackers_info);
            JSONArray jArray = object.getJSONArray("list");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject t = jArray.getJSONObject(i);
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
        } catch (Exception e) {
            log.error("Error getTrackers: " + e);
        }
        return trackers;
    }

    /**
     * Builds NavmiGeo entries for circle and polygon zones that carry a matching tag. Each gets a
     * geometry text of the form POINT (lng lat) or POLYGON ((lng lat,...)), with longitude first
     * in both. Zones without tags, zones of other types and non-matching tags are only logged or
     * ignored. Each polygon zone costs one extra request for its points. Any failure, even in a
     * single zone, is logged and ends the scan, returning the zones collected so far.
     */
    public static ArrayList<NavmiGeo> getGeoInfo(String tag, String token) {
        ArrayList<NavmiGeo> geoArray = new ArrayList<NavmiGeo>();
        NavmiGeo aux = null;
        try {
            String geoInfo = getGeo(token);
            // aristas lives outside the loops, so it is cleared after each polygon; without the
            // reset the next polygon would start with the previous one's vertices.
            String aristas = "";
            JSONObject obj = new JSONObject(geoInfo);
            JSONArray jaGeo = obj.getJSONArray("list");
            for (int i = 0; i < jaGeo.length(); i++) {
                JSONObject objGeo = jaGeo.getJSONObject(i);
                if (objGeo.toString().contains("tags")) {
                    JSONArray jaTag = objGeo.getJSONArray("tags");
                    for (int j = 0; j < jaTag.length(); j++) {
                        // type is read again for every tag although it belongs to the whole zone.
                        // A zone without it throws, and the scan ends.
                        String geoType = objGeo.getString("type");
                        if (geoType.contains("circle")) {
                            if (jaTag.get(j).toString().contains(tag.trim())) {
                                aux = new NavmiGeo();
                                aux.setId(String.valueOf(objGeo.getInt("id")));
                                aux.setDescription(objGeo.getString("label"));
                                // The center is written longitude first, so lat 19.5 and lng
                                // -99.25 give POINT (-99.25 19.5). The radius becomes the buffer
                                // value, place type is always 1 and speed is the literal text
                                // null.
                                aux.setGeometry(new JSONObject("{\"Geometry\":\"POINT (" + objGeo.getJSONObject("center").getFloat("lng") + " " + objGeo.getJSONObject("center").getFloat("lat") + ")\"}"));
                                aux.setBufferValue(objGeo.getInt("radius"));
                                aux.setPlaceType(1);
                                aux.setSpeed("null");
                                aux.setColor(objGeo.getString("color"));
                                geoArray.add(aux);
                                // Stops at the first matching tag so the zone is added only once,
                                // even when several of its tags match.
                                break;
                            }else {
                                // This is logged for every tag that does not match, so a zone with
                                // three other tags writes three lines.
                                log.info("La Geocerca no esta suscrita a este tag: "+tag);
                            }
                        } else if (geoType.contains("polygon")) {
                            if (jaTag.get(j).toString().contains(tag.trim())) {
                                String id = String.valueOf(objGeo.getInt("id"));
                                String data = getGeoPolygon_Info(id, token);
                                JSONObject polygonInfo = new JSONObject(data);
                                JSONArray jaPoints = polygonInfo.getJSONArray("list");
                                // An empty point list leaves aristas empty, and cutting off its
                                // last character then throws, which ends the whole scan through
                                // the outer catch.
                                for (int k = 0; k < jaPoints.length(); k++) {
                                    JSONObject point = jaPoints.getJSONObject(k);
                                    String lat = String.valueOf(point.getFloat("lat"));
                                    String lng = String.valueOf(point.getFloat("lng"));
                                    // Each vertex is appended as lng, a space, lat and a comma.
                                    // Points (lat 1, lng 2) and (lat 3, lng 4) give "2.0 1.0,4.0
                                    // 3.0," before the final comma is dropped.
                                    aristas += lng + " " + lat;
                                    aristas += ",";
                                }
                                // quita la coma final
                                aristas = aristas.substring(0, aristas.length() - 1);

                                aux = new NavmiGeo();
                                aux.setId(String.valueOf(objGeo.getInt("id")));
                                aux.setDescription(objGeo.getString("label"));
                                aux.setGeometry(new JSONObject("{\"Geometry\":\"POLYGON ((" + aristas + "))\"}"));
                                // Polygons always get a buffer value of 0.0, and their place type,
                                // speed and colour are set as for circles.
                                aux.setBufferValue(0.0);
                                aux.setPlaceType(1);
                                aux.setSpeed("null");
                                aux.setColor(objGeo.getString("color"));
                                geoArray.add(aux);

                                aristas = "";
                                break;
                            }else {
                                log.info("La Geocerca no esta suscrita a este tag: "+tag);
                            }
                        }
                    }
                }
                else {
                    log.info("La Geocerca no tiene tag's");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error getGeoInfo: " + e);
        }
        return geoArray;
    }

    /**
     * Like getGeoInfo, but it covers every circle and polygon zone regardless of tags and keeps
     * the raw parts instead of a geometry text. Circles get separate latitude and longitude
     * strings plus the radius; polygons get the joined "lng lat" vertex string in aristas. The
     * zone's type text is stored on every entry. An error, including an empty point list, ends the
     * scan in the same way and returns what was collected so far.
     */
    public static ArrayList<NavmiGeo> getAllGeoInfo(String token) {
        ArrayList<NavmiGeo> geoArray = new ArrayList<NavmiGeo>();
        NavmiGeo aux = null;
        try {
            String geoInfo = getGeo(token);
            String aristas = "";
            JSONObject obj = new JSONObject(geoInfo);
            JSONArray jaGeo = obj.getJSONArray("list");
            for (int i = 0; i < jaGeo.length(); i++) {
                JSONObject objGeo = jaGeo.getJSONObject(i);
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
                    for (int k = 0; k < jaPoints.length(); k++) {
                        JSONObject point = jaPoints.getJSONObject(k);
                        String lat = String.valueOf(point.getFloat("lat"));
                        String lng = String.valueOf(point.getFloat("lng"));
                        aristas += lng + " " + lat;
                        aristas += ",";
                    }
                    // quita la coma final
                    aristas = aristas.substring(0, aristas.length() - 1);

                    aux = new NavmiGeo();
                    aux.setType(type);
                    aux.setId(String.valueOf(objGeo.getInt("id")));
                    aux.setDescription(objGeo.getString("label"));
                    aux.setAristas(aristas);
                    aux.setBufferValue(0.0);
                    geoArray.add(aux);
                    aristas = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error getAllGeoInfo: " + e);
        }
        return geoArray;
    }

    /**
     * Returns the raw tag list for the account.
     */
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
     * Searches only vehicles that carry one tag, with the id wrapped as a one-element array, so id
     * 7 gives tag_ids=[7].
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

    /**
     * Raw vehicle list that getTrackerInfo, containsTag and getAllTrackers parse. The token is
     * inserted untrimmed.
     */
    public static String getVehicleList(String token) {
        String tracker_list = "";
        try {
            String url = "vehicle/list/?hash=" + token;
            tracker_list = getRequest(url);
        } catch (Exception e) {
            log.error("Error getVehicle_list: " + e);
        }
        return tracker_list;
    }

    /**
     * Raw tracker list that getTrackers parses.
     */
    public static String getTrackerList(String token) {
        String tracker_list = "";
        try {
            String url = "tracker/list/?hash=" + token;
            tracker_list = getRequest(url);
        } catch (Exception e) {
            log.error("Error getVehicle_list: " + e);
        }
        return tracker_list;
    }

    /**
     * Requests driver journal proposals for one tracker over a fixed window, from 15 minutes
     * before the shifted current time to one day after it. Both bounds come from the time helpers
     * already encoded, so no space replacement is applied.
     */
    public static String getTripCost(String token, String tracker_id) {
        String tripcost = "";
        try {
            String url = "driver/journal/proposal/list/?hash=" + token
                        + "&tracker_id=" + tracker_id.trim()
                        + "&from=" + getHourConvert(-15)
                        + "&to=" + getTomorrow(1);
            tripcost = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripCost: " + e);
        }
        return tripcost;
    }

    /**
     * Reads track points for one tracker between caller-given bounds. from and to may contain
     * plain spaces, which are encoded together with the rest of the URL. The whole reply is also
     * written to the info log.
     */
    public static String getTrackerRead(String token, String tracker_id,String from, String to) {
        String tripcost = "";
        try {
            String url = "track/read/?hash=" + token
                    + "&tracker_id=" + tracker_id.trim()
                    + "&from=" + from
                    + "&to=" + to;

            tripcost = getRequest(url.replace(" ","%20"));
            log.info(tripcost);
        } catch (Exception e) {
            log.error("Error getTrackerRead: " + e);
        }
        return tripcost;
    }

    /**
     * Same endpoint as getTripCost but with caller-chosen bounds, which may contain plain spaces.
     * Errors are printed to standard output instead of the logger.
     */
    public static String getTrip(String token, String tracker_id, String from, String to) {
        String tripcost = "";
        try {


            String url = "driver/journal/proposal/list/?hash=" + token
                    + "&tracker_id=" + tracker_id.trim()
                    +"&from=" + from
                    +"&to=" + to
                    ;

            url = url.replace(" ","%20");
            tripcost = getRequest(url);
        } catch (Exception e) {
            System.out.println("Error getTrip: " + e);
        }
        return tripcost;
    }

    /**
     * Returns the raw list of vehicle service tasks.
     */
    public static String getServiceTaskList(String token) {
        String service_list = "";
        try {
            String url = "vehicle/service_task/list/?hash=" + token;
            service_list = getRequest(url);
        } catch (Exception e) {
            log.error("Error getServiceTaskList: " + e);
        }
        return service_list;
    }

    /**
     * Reads all history events for one tracker between from and to, with no event filter. The
     * tracker id is trimmed and wrapped as a one-element array.
     */
    public static String getHistory(String token, String tracker_id, String from, String to) {
        String tripcost = "";
        try {
            String url = "history/tracker/list?hash=" + token
                    +"&trackers="+ "[" + tracker_id.trim() + "]"
                    +"&from=" + from
                    +"&to="+ to;
            url = url.replace(" ", "%20");
            tripcost = getRequest(url);

        } catch (Exception e) {
            System.out.println("Error getHistoryAlert: " + e);
        }
        return tripcost;
    }

    /**
     * Returns driver journal entries, rather than the proposals getTrip returns, for one tracker
     * and window.
     */
    public static String getTripDriver(String token, String tracker_id, String from, String to) {
        String tripcost = "";
        try {

            String url = "driver/journal/entry/list/?hash=" + token
                        + "&tracker_id=" + tracker_id.trim()
                        + "&from=" + from
                        + "&to=" + to;
            url = url.replace(" ","%20");
            tripcost = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripDriver: " + e);
        }
        return tripcost;
    }

    /**
     * Reads one employee record by id. GetDriverName parses the value object of this reply.
     */
    public static String getDriverById(String token, int driver_id) {
        String tripcost = "";
        try {

            String url = "employee/read/?hash=" + token
                        + "&employee_id=" + driver_id;
            url = url.replace(" ","%20");
            tripcost = getRequest(url);
        } catch (Exception e) {
            log.error("Error getDriverById: " + e);
        }
        return tripcost;
    }

    /**
     * Turns an employee record into a NavmiDriver holding a full name and a hardware key. Fields
     * are read in order and partial data keeps what was read: with only a first name the result is
     * that name and the key N/A, and without a first name it stays Conductor Desconocido. If the
     * reply is not JSON with a value object, the outer catch swallows the error and null is
     * returned, so callers must check for null.
     */
    public static NavmiDriver GetDriverName(String token, int driver_id) {
        NavmiDriver aux = null;
        try {
            String hardware_key = "N/A";
            String driver = "Conductor Desconocido";
            String request = getDriverById(token, driver_id);
            JSONObject obj = new JSONObject(request).getJSONObject("value");
            try {
                driver = obj.getString("first_name");
                driver += " "+obj.getString("last_name");
                // trim removes the separating space when last_name is empty, so first name A with
                // an empty last name gives A.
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

    /**
     * Lists tracks for one tracker between from and to, encoding any spaces in the bounds.
     */
    public static String getTripByTracker(String token, String tracker_id, String from, String to) {
        String tripcost = "";
        try {

            String url = "track/list?hash=" + token
                        + "&tracker_id=" + tracker_id.trim()
                        + "&from=" + from
                        +"&to=" + to;
            url = url.replace(" ","%20");
            tripcost = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripByClean: " + e);
        }
        return tripcost;
    }

    /**
     * trackers_Array is a comma-separated id list without brackets; 3,4 becomes [3,4]. The counter
     * type is always odometer.
     */
    public static String getLastOdometer(String token, String trackers_Array) {
        String odometro = "";
        try {
            String url = "tracker/counter/value/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]"+"&type=odometer";
            odometro = getRequest(url);
        } catch (Exception e) {
            log.error("Error getLastOdometer: " + e);
        }
        return odometro;
    }

    /**
     * Returns the last GPS point of one tracker; the id is trimmed.
     */
    public static String getLastGPS(String token, String tracker_id) {
        String lastgps = "";
        try {
            String url = "tracker/get_last_gps_point/?hash=" + token + "&tracker_id=" + tracker_id.trim();
            lastgps = getRequest(url);
        } catch (Exception e) {
            log.error("Error getLastGPS: " + e);
        }
        return lastgps;
    }

    /**
     * Requests track start and end events for the given trackers, from 15 minutes before the
     * shifted current time to one day after it.
     */
    public static String getParadas(String token, String trackers_Array) {
        String paradas = "";
        try {
            String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]"+"&from=" + getHourConvert(-15) + "&to=" +getTomorrow(1) + "&events=[\"track_start\",\"track_end\"]";
            url = url.replace(" ", "%20");
            paradas = getRequest(url);
        } catch (Exception e) {
            log.error("Error getParadas: " + e);
        }
        return paradas;
    }


    /**
     * Requests the same events for the whole previous day on the shifted clock, from yesterday
     * 00:00:00 up to today 00:00:00.
     */
    public static String getParadasYesterdayToday(String token, String trackers_Array) {
        String paradas = "";
        try {
            String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]"+"&from=" + getYesterday() + "&to=" +getToday() + "&events=[\"track_start\",\"track_end\"]";
            url = url.replace(" ", "%20");
            paradas = getRequest(url);
        } catch (Exception e) {
            log.error("Error getParadas: " + e);
        }
        return paradas;
    }
    /**
     * Requests zone entry and exit events over the same window as getParadas. No space replacement
     * is applied; the helper bounds are already encoded.
     */
    public static String getTerminales(String token, String trackers_Array) {
        String terminales = "";
        try {
            String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]"+"&from=" + getHourConvert(-15) + "&to=" + getTomorrow(1) + "&events=[\"inzone\",\"outzone\"]";
            terminales = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTerminales: " + e);
        }
        return terminales;
    }

    /**
     * Raw zone list that getGeoInfo and getAllGeoInfo parse.
     */
    public static String getGeo(String token) {
        String geo = "";
        try {
            String url = "zone/list?hash=" + token;
            geo = getRequest(url);
        } catch (Exception e) {
            log.error("Error getGeo: " + e);
        }
        return geo;
    }

    /**
     * Raw place list; this is the same request getPlace makes, apart from the space replacement
     * there.
     */
    public static String getPois(String token) {
        String geo = "";
        try {
            String url = "place/list?hash=" + token;
            geo = getRequest(url);
        } catch (Exception e) {
            log.error("Error getGeo: " + e);
        }
        return geo;
    }

    /**
     * Returns the vertex list of one zone, which the geo parsers request for each polygon. The
     * argument order is id first, then token.
     */
    public static String getGeoPolygon_Info(String id, String token) {
        String geo = "";
        try {
            String url = "zone/point/list?hash=" + token + "&zone_id=" + id;
            geo = getRequest(url);
        } catch (Exception e) {
            log.error("Error getGeoPolygon_Info: " + e);
        }
        return geo;
    }

    /**
     * Requests idle start and end events over the fixed window, from 15 minutes back to one day
     * ahead.
     */
    public static String getIdleEvents(String token, String trackers_Array) {
        String IdleEvents = "";
        try {
            String url = "history/tracker/list?hash=" + token +"&trackers=" + "[" + trackers_Array + "]" + "&from=" + getHourConvert(-15) + "&to=" + getTomorrow(1) + "&events=[\"idle_start\",\"idle_end\"]";
            url = url.replace(" ", "%20");
            IdleEvents = getRequest(url);
        } catch (Exception e) {
            log.error("Error getIdleEvents: " + e);
        }
        return IdleEvents;
    }


    /**
     * Requests the same idle events between caller-given bounds, encoding any spaces in them.
     */
    public static String getIdleCustom(String token, String trackers_Array,String from,String to) {
        String IdleEvents = "";
        try {
            String url = "history/tracker/list?hash=" + token +"&trackers=" + "[" + trackers_Array + "]" + "&from=" + from + "&to=" + to + "&events=[\"idle_start\",\"idle_end\"]";
            url = url.replace(" ", "%20");
            IdleEvents = getRequest(url);
        } catch (Exception e) {
            log.error("Error getIdleEvents: " + e);
        }
        return IdleEvents;
    }

    /**
     * Registers a tracker through query parameters and returns true unless the reply starts with
     * Error. Only spaces in label are encoded; the other values are trimmed and inserted as given.
     */
    public static boolean InsertTracker(String token,String label,String group_id,String plugin_id,String model,String phone,String device_id) {


        String result = "";

        boolean sale = false;

        try {

            // Spaces are encoded before trimming, so leading or trailing spaces in label become
            // %20 and the later trim does not remove them.
            String lb = label.replace(" ","%20");
            String url = "tracker/register?hash=" + token + "&label=" + lb.trim()+ "&group_id=" + group_id.trim() + "&plugin_id="+plugin_id.trim()+
                    "&model=" + model.trim() + "&phone=" + phone.trim() + "&device_id=" + device_id.trim();

            result = getRequest(url);

            if(!result.startsWith("Error")){
                sale = true;
            }
        } catch (Exception e) {
            log.error("Error InsertTracker: " + e);
        }
        return sale;
    }


    /**
     * Creates a sensor on a tracker by writing its JSON object directly in percent-encoded form,
     * where %22 is a double quote and %20 a space. type, sensor_type, name, input_name, units and
     * units_type become string fields. divider and accuracy are inserted unquoted, so they must be
     * numeric text such as 0.5. Returns true unless the reply starts with Error.
     */
    public static boolean InsertTemp(String token, String tracker_id,  String type, String sensor_type
            , String name, String input_name, String divider, String accuracy, String units
            , String units_type) {

        String result = "";
        String lb = "";
        boolean sale = false;
        try {
            // Only name has its spaces encoded, and this happens before the trim, just as in
            // InsertTracker.
            lb = name.replace(" ","%20");

            String url = "tracker/sensor/create/?hash=" + token + "&tracker_id=" + tracker_id.trim() + "&sensor={"+

                          "%20%22type%22:%20%22"+type.trim()+ "%22,"+
                          "%20%22sensor_type%22:%20%22"+sensor_type.trim()+ "%22,"+
                          "%20%22name%22:%20%22"+lb.trim()+"%22,"+
                          "%20%22input_name%22:%20%22"+input_name.trim()+"%22,"+
                          "%20%22divider%22:%20"+divider.trim()+","+
                          "%20%22accuracy%22:%20"+accuracy.trim()+","+
                          "%20%22units%22:%20%22"+units.trim()+ "%22%20,"+
                          "%20%22units_type%22:%20%22"+units_type.trim()+"%22%20"
                        + "}";

            result = getRequest(url);

            if(!result.startsWith("Error")){
                sale = true;
            }
        } catch (Exception e) {
            log.error("Error getIdleEvents: " + e);
        }
        return sale;
    }

    /**
     * Sets a counter value on one tracker. type and value are trimmed and inserted as given; the
     * result is true unless the reply starts with Error.
     */
    public static boolean InsertCounter(String token, String tracker_id,  String type, String value) {
        String result = "";
        boolean sale = false;
        try {
            String url = "tracker/counter/value/set/?hash=" + token + "&tracker_id=" + tracker_id.trim()+ "&type=" +
                         type.trim() + "&value="+ value.trim();

            result = getRequest(url);

            if(!result.startsWith("Error")){
                sale = true;
            }
        } catch (Exception e) {
            log.error("Error getIdleEvents: " + e);
        }
        return sale;
    }

    /**
     * Creates a rule whose JSON is spelled out in percent-encoded form, with spaces in the
     * free-text fields encoded first. zone_id and push_enable are written as raw JSON values,
     * trackers is wrapped in brackets, schedule must already be JSON text, and param is always 0.
     * sms_phones, phones and email each become a one-element string array, so email a@b gives
     * [%22a@b%22].
     */
    public static boolean InsertAlert(String token, String name,String description,String zone_id,
                                      String trackers,String type,String primary_text,String secondary_text,
                                      String email,String sms_phones,String phones,String emails,String push_enable,
                                      String schedule) {

        String result = "";
        String prueba = "";
        boolean sale = false;
        try {

            name = name.replace(" ","%20");
            description= description.replace(" ","%20");
            primary_text = primary_text.replace(" ","%20");
            secondary_text = secondary_text.replace(" ","%20");
            sms_phones = sms_phones.replace(" ","%20");
            phones = phones.replace(" ","%20");
            emails = emails.replace(" ","%20");

            prueba = "tracker/rule/create/?hash=" + token + "&rule={" +
                    "%20%22name%22:%20%22"+name+"%22," +
                    "%20%22description%22:%20%22" + description +"%22," +
                    "%20%22zone_id%22:%20"+zone_id+"," +
                    "%20%22trackers%22:%20["+trackers+"],"+
                    "%20%22type%22:%20%22"+type+"%22," +
                    "%20%22primary_text%22:%20%22"+primary_text+"%22," +
                    "%20%22secondary_text%22:%20%22"+secondary_text+"%22," +
                    "%20%22param%22:%200,"+
                    "%20%22alerts%22:%20{" +
                    "%20%22sms_phones%22:%20[%22"+sms_phones+"%22],"+
                    "%20%22phones%22:%20[%22"+phones+"%22],"+
                    "%20%22emails%22:%20[%22"+email+"%22],"+
                    "%20%22push_enabled%22:%20"+push_enable+"%20},"+
                    "%20%22schedule%22:%20"+schedule+
                    "%20"+"}";
            // Any plain space still left, for example inside schedule or email, is removed rather
            // than encoded. Spaces in the text fields were already turned into %20 above, so they
            // survive this step.
            prueba = prueba.replace(" ","");

            result = getRequest(prueba);

            if(!result.startsWith("Error")){
                sale = true;
            }
        } catch (Exception e) {
            log.error("Error getIdleEvents: " + e);
        }
        return sale;
    }




    /**
     * Returns the current sensor readings of one tracker; the id is not trimmed here.
     */
    public static String getSensor(String token, String tracker_id) {
        String sensor = "";
        try {
            String url = "tracker/get_readings?hash=" + token + "&tracker_id=" + tracker_id;
            sensor = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSensor: " + e);
        }
        return sensor;
    }

    /**
     * Requests harsh driving events for the given trackers and bounds.
     */
    public static String getExcepcion(String token, String trackers_Array,String from,String to) {
        String exepcion = "";
        try {
            String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]"+"&from=" + from + "&to=" + to + "&events=[\"harsh_driving\"]";
            url = url.replace(" ", "%20");
            exepcion = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSensor: " + e);
        }
        return exepcion;
    }

    /**
     * Requests low power events for the given trackers and bounds.
     */
    public static String getBatteryLow(String token, String trackers_Array,String from,String to) {
        String exepcion = "";
        try {
            String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]"+"&from=" + from + "&to=" + to + "&events=[\"lowpower\"]";
            url = url.replace(" ", "%20");
            exepcion = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSensor: " + e);
        }
        return exepcion;
    }

    /**
     * Returns the current input states of one tracker.
     */
    public static String getInputs(String token, String tracker_id) {
        String inputs = "";
        try {
            String url = "tracker/get_inputs?hash=" + token + "&tracker_id=" + tracker_id;
            url = url.replace(" ", "%20");

            inputs = getRequest(url);
        } catch (Exception e) {
            log.error("Error getInputs: " + e);
        }
        return inputs;
    }

    /**
     * Requests input change events for one tracker between from and to.
     */
    public static String getInputsChange(String token, String tracker_id,String from,String to) {
        String outputs = "";
        try {
            String url = "history/tracker/list/?hash=" + token+"&trackers=" + "["+tracker_id+"]"+
                         "&from="+from+"&to="+to+"&events=[\"input_change\"]";

            url = url.replace(" ", "%20");

            outputs = getRequest(url);
        } catch (Exception e) {
            log.error("Error getInputs: " + e);
        }
        return outputs;
    }

    /**
     * Requests output change events for one tracker between from and to.
     */
    public static String getOuputsChange(String token, String tracker_id,String from,String to) {
        String outputs = "";
        try {
            String url = "history/tracker/list/?hash=" + token+"&trackers=" + "["+tracker_id+"]"+
                    "&from="+from+"&to="+to+"&events=[\"output_change\"]";

            url = url.replace(" ", "%20");

            outputs = getRequest(url);
        } catch (Exception e) {
            log.error("Error getInputs: " + e);
        }
        return outputs;
    }

    /**
     * Returns the current state of one tracker.
     */
    public static String getState(String token, String tracker_id) {
        String state = "";
        try {
            String url = "tracker/get_state?hash=" + token + "&tracker_id=" + tracker_id;
            url = url.replace(" ", "%20");

            state = getRequest(url);
        } catch (Exception e) {
            log.error("Error getInputs: " + e);
        }
        return state;
    }

    /**
     * trackers is inserted as given, with no brackets added, unlike the history helpers, so the
     * caller supplies the full parameter value.
     */
    public static String getStates(String token, String trackers) {
        String state = "";
        try {
            String url = "tracker/get_states?hash=" + token + "&trackers=" + trackers;
            url = url.replace(" ", "%20");

            state = getRequest(url);
        } catch (Exception e) {
            log.error("Error getInputs: " + e);
        }
        return state;
    }

    /**
     * Returns the fuel reading of one tracker.
     */
    public static String getFuel(String token, String tracker_id) {
        String fuel = "";
        try {
            String url = "tracker/get_fuel?hash=" + token + "&tracker_id=" + tracker_id;
            url = url.replace(" ", "%20");
            fuel = getRequest(url);
        } catch (Exception e) {
            log.error("Error getFuel: " + e);
        }
        return fuel;
    }


    /**
     * Requests speeding events for the given trackers and bounds.
     */
    public static String getSpeed(String token, String trackers_Array,String from,String to) {
        String exepcion = "";
        try {
            String url = "history/tracker/list?hash=" + token + "&trackers=" + "[" + trackers_Array + "]"+"&from=" + from + "&to=" + to + "&events=[\"speedup\"]";
            url = url.replace(" ", "%20");
            exepcion = getRequest(url);
        } catch (Exception e) {
            log.error("Error getSensor: " + e);
        }
        return exepcion;
    }

    /**
     * Requests driver change events for one numeric tracker id between from and to.
     */
    public static String getDriver(String token, int tracker_id,String from,String to) {
        String driver = "";
        try {
            String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" +tracker_id+"]"+
                         "&from="+from+"&to="+to+"&events=[\"driver_changed\"]";

            url = url.replace(" ", "%20");
            driver = getRequest(url);

        } catch (Exception e) {
            log.error("Error getDriver: " + e);
        }
        return driver;
    }

    /**
     * Builds exactly the same request as getDriver.
     */
    public static String getDriverTrackerId(String token, int tracker_id,String from,String to) {
        String driver = "";
        try {
            String url = "history/tracker/list/?hash=" + token + "&trackers=[" +tracker_id+"]"+
                    "&from="+from+"&to="+to+"&events=[\"driver_changed\"]";

            url = url.replace(" ", "%20");

            driver = getRequest(url);
        } catch (Exception e) {
            log.error("Error getDriver: " + e);
        }
        return driver;
    }

    /**
     * General history reader for a single event type. asc is written as true or false, so asc
     * false gives ascending=false.
     */
    public static String getHistory(String token, int tracker_id,String from,String to,String event,boolean asc) {

        String history = "";
        try {
            String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" +tracker_id+"]"
                        +"&from="+from
                        +"&to="+to
                        +"&events=[\""+event+"\"]" +
                        "&ascending="+asc;


            url = url.replace(" ", "%20");
            history = getRequest(url);

        } catch (Exception e) {
            log.error("Error getDriver: " + e);
        }
        return history;
    }


    /**
     * Creates a zone from a percent-encoded JSON object with a fixed colour, radius and center.
     * label and address are placed inside quotes without escaping, lat and lng are inserted
     * unquoted, and tag is inserted raw, so it must already be JSON text. On failure the URL is
     * printed with the hash masked.
     */
    public static boolean InsertGeo(String token, String tag,String type,String label,String address,int radius,String lat,String lng) {

        String result = "";
        String json = "";
        boolean sale = false;

        try {


            json = "zone/create?hash=" + token+
                    "&zone={"+
                    "%20%22type%22:%20%22"+type+"%22,"+
                    "%20%22label%22:%20%22"+label+"%22,"+
                    "%20%22address%22:%20%22"+address+"%22,"+
                    "%20%22color%22:%20%22"+"E91E63"+"%22,"+
                    "%20%22radius%22:%20"+radius+","+
                    "%20%22center%22:%20{"+
                    "%20%22lat%22:%20"+lat+","+
                    "%20%22lng%22:%20"+lng+" },"+
                    "%20%22tags%22:%20"+tag+" }";

            // Remaining plain spaces, including those before the closing braces and any inside
            // label or address, are encoded here.
            json = json.replace(" ","%20");


            result = getRequest(json);

            if(!result.startsWith("Error")){
                sale = true;
            }else {
                System.out.println("ERROR CLONANDO");
                System.out.println(json.replace("hash=" + token, "hash=***"));
            }
        } catch (Exception e) {
            log.error("Error InsertGeo: " + e);
        }
        return sale;
    }

    /**
     * Builds exactly the request InsertGeo builds, with the same path and payload. It logs the
     * masked URL before sending and prints nothing on failure.
     */
    public static boolean UpdateGeo(String token, String tag,String type,String label,String address,int radius,String lat,String lng) {

        String result = "";
        String json = "";
        boolean sale = false;

        try {


            json = "zone/create?hash=" + token+
                        "&zone={"+
                        "%20%22type%22:%20%22"+type+"%22,"+
                        "%20%22label%22:%20%22"+label+"%22,"+
                        "%20%22address%22:%20%22"+address+"%22,"+
                        "%20%22color%22:%20%22"+"E91E63"+"%22,"+
                        "%20%22radius%22:%20"+radius+","+
                        "%20%22center%22:%20{"+
                        "%20%22lat%22:%20"+lat+","+
                        "%20%22lng%22:%20"+lng+" },"+
                        "%20%22tags%22:%20"+tag+" }";

            json = json.replace(" ","%20");

            log.info(json.replace("hash=" + token, "hash=***"));

            result = getRequest(json);
            if(!result.startsWith("Error")){
                sale = true;
            }
        } catch (Exception e) {
            log.error("Error InsertGeo: " + e);
        }
        return sale;
    }

    /**
     * Deletes one zone, with its id wrapped as a one-element array.
     */
    public static String DeleteGeo(String token, int id) {
        String exepcion = "";
        try {
            String url = "zone/delete?hash=" + token + "&zone_ids=["+id+"]";
            url = url.replace(" ","%20");
            exepcion = getRequest(url);
        } catch (Exception e) {
            log.error("Error DeleteGeo: " + e);
        }
        return exepcion;
    }

    /**
     * Requests SOS events for one tracker between from and to.
     */
    public static String getSOS(String token, String tracker_id,String from,String to) {
        String sos = "";
        try {
            String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" +tracker_id+"]"
                         +"&from="+from+"&to="+to+"&events=[\"sos\"]";

            url = url.replace(" ", "%20");
            sos = getRequest(url);

        } catch (Exception e) {
            log.error("Error getSOS: " + e);
        }
        return sos;
    }

    /**
     * Requests zone entry events for one tracker between from and to.
     */
    public static String getInzone(String token, String tracker_id,String from,String to) {
        String inzone = "";
        try {
            String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" +tracker_id+"]"
                    +"&from="+from+"&to="+to+"&events=[\"inzone\"]";

            url = url.replace(" ", "%20");
            inzone = getRequest(url);

        } catch (Exception e) {
            log.error("Error getInzone: " + e);
        }
        return inzone;
    }

    /**
     * Requests zone exit events for one tracker between from and to.
     */
    public static String getOutzone(String token, String tracker_id,String from,String to) {
        String outzone = "";
        try {
            String url = "history/tracker/list/?hash=" + token + "&trackers=" + "[" +tracker_id+"]"
                    +"&from="+from+"&to="+to+"&events=[\"outzone\"]";

            url = url.replace(" ", "%20");
            outzone = getRequest(url);

        } catch (Exception e) {
            log.error("Error getOutzone: " + e);
        }
        return outzone;
    }

    /**
     * Returns the raw employee list.
     */
    public static String getEmployeeList(String token) {
        String employee = "";
        try {
            String url = "employee/list?hash=" + token;
            url = url.replace(" ", "%20");
            employee = getRequest(url);

        } catch (Exception e) {
            log.error("Error getDriverNow: " + e);
        }
        return employee;
    }

    /**
     * Returns the diagnostics reading of one tracker.
     */
    public static String getCanBus(String token, String tracker) {
        String canBus = "";
        try {
            String url = "tracker/get_diagnostics/?hash=" + token + "&tracker_id=" + tracker;
            url = url.replace(" ", "%20");
            canBus = getRequest(url);

        } catch (Exception e) {
            log.error("Error getCanBus: " + e);
        }
        return canBus;
    }

    /**
     * Retrieves a generated report by id; this is the same request readReport makes.
     */
    public static String getTripReport(String token,int report_id) {
        String trip = "";
        try {
            String url = "report/tracker/retrieve/?hash=" + token + "&report_id="+report_id;
            url = url.replace(" ", "%20");
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripReport: " + e);
        }
        return trip;
    }
    /**
     * Asks for a report over whole days: from and to are day strings that get 00:00:00 and
     * 23:59:59 appended, and the time filter covers the full day on all seven weekdays. max_speed
     * and the fixed plugin settings go into the plugin object. The reply is returned raw;
     * readReport and deleteReport then work with a report id.
     */
    public static String reportSpeed(String token, String trackers, String from, String to, int max_speed) {
        String trip = "";
        try {
            String url = "report/tracker/generate/?hash=" + token
                    + "&trackers=" + "[" + trackers + "]"
                    + "&from=" + from + " 00:00:00"
                    + "&to=" + to + " 23:59:59"
                    + "&time_filter={\"from\":\"00:00:00\","
                    +               "\"to\":\"23:59:59\","
                    +               "\"weekdays\":[1,2,3,4,5,6,7]}"
                    + "&plugin={\"min_duration_minutes\":0,"
                    +          "\"plugin_id\":27,"
                    +          "\"max_speed\":"+max_speed+","
                    +          "\"group_by_driver\":true,"
                    +          "\"filter\":true}";
            
            // Every space, including the ones just added between each day and its time, becomes
            // %20.
            url = url.replace(" ", "%20");
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripReport: " + e);
        }
        return trip;
    }

    /**
     * Asks for the same whole-day report, but for one employee id, with a plugin object that
     * carries max_speed as speed_limit plus fixed idling and duration settings. The URL is logged
     * with the hash masked before sending.
     */
    public static String EcoEmployee(String token,int employees, String from, String to, int max_speed) {
        String trip = "";
        try {
            String url = "report/tracker/generate/?hash=" + token
                    + "&employees=" + "[" + employees + "]"
                    + "&from=" + from + " 00:00:00"
                    + "&to=" + to + " 23:59:59"
                    + "&time_filter={\"from\":\"00:00:00\","
                    +               "\"to\":\"23:59:59\","
                    +               "\"weekdays\":[1,2,3,4,5,6,7]}"
                    + "&plugin= {"
                    + "\"speed_limit\":"+max_speed+","
                    + "\"idling_penalty\": 5,"
                    + "\"min_speeding_duration\": 1,"
                    + "\"min_idling_duration\": 5,"
                    + "\"use_vehicle_speed_limit\": true,"
                    + "\"plugin_id\": 82,"
                    + " \"show_seconds\": false"
                    + " }";
            
            url = url.replace(" ", "%20");
            log.info(url.replace("hash=" + token, "hash=***"));
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripReport: " + e);
        }
        return trip;
    }

    /**
     * Takes the plugin settings as JSON text instead. The text is parsed before the try block, so
     * invalid JSON throws a JSONException to the caller. The parsed object is then serialised
     * compactly into the URL.
     */
    public static String EcoEmployeeJSON(String token,int employees, String from, String to, String json) {
        String trip = "";
        JSONObject obj = new JSONObject(json);
        try {
            String url = "report/tracker/generate/?hash=" + token
                    + "&employees=" + "[" + employees + "]"
                    + "&from=" + from + " 00:00:00"
                    + "&to=" + to + " 23:59:59"
                    + "&time_filter={\"from\":\"00:00:00\","
                    +               "\"to\":\"23:59:59\","
                    +               "\"weekdays\":[1,2,3,4,5,6,7]}"
                    + "&plugin=" + obj;

            url = url.replace(" ", "%20");
            log.info(url.replace("hash=" + token, "hash=***"));
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripReport: " + e);
        }
        return trip;
    }


    /**
     * Tracker-based counterpart of EcoEmployee. The request differs only in the trackers parameter
     * and the plugin_id value.
     */
    public static String EcoTracker(String token,String tracker, String from, String to, int max_speed) {
        String trip = "";
        try {
            String url = "report/tracker/generate/?hash=" + token
                    + "&trackers=" + "[" + tracker + "]"
                    + "&from=" + from + " 00:00:00"
                    + "&to=" + to + " 23:59:59"
                    + "&time_filter={\"from\":\"00:00:00\","
                    +               "\"to\":\"23:59:59\","
                    +               "\"weekdays\":[1,2,3,4,5,6,7]}"
                    + "&plugin= {"
                    + "\"speed_limit\":"+max_speed+","
                    + "\"idling_penalty\": 5,"
                    + "\"min_speeding_duration\": 1,"
                    + "\"min_idling_duration\": 5,"
                    + "\"use_vehicle_speed_limit\": true,"
                    + "\"plugin_id\": 46,"
                    + " \"show_seconds\": false"
                    + " }";

            url = url.replace(" ", "%20");
            log.info(url.replace("hash=" + token, "hash=***"));
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripReport: " + e);
        }
        return trip;
    }


    /**
     * Takes plugin JSON written for the employee report and changes plugin_id 82 to 46 by plain
     * text replacement before parsing. The replacement only matches the exact form with one space
     * after the colon, so compact text such as "plugin_id":82 passes through unchanged. Invalid
     * JSON throws to the caller, as in EcoEmployeeJSON.
     */
    public static String EcoTrackerJSON(String token,String tracker, String from, String to, String json) {
        String trip = "";
        json = json.replace("\"plugin_id\": 82","\"plugin_id\": 46");

        JSONObject obj = new JSONObject(json);
        try {
            String url = "report/tracker/generate/?hash=" + token
                    + "&trackers=" + "[" + tracker + "]"
                    + "&from=" + from + " 00:00:00"
                    + "&to=" + to + " 23:59:59"
                    + "&time_filter={\"from\":\"00:00:00\","
                    +               "\"to\":\"23:59:59\","
                    +               "\"weekdays\":[1,2,3,4,5,6,7]}"
                    + "&plugin=" + obj;

            url = url.replace(" ", "%20");
            log.info(url.replace("hash=" + token, "hash=***"));
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripReport: " + e);
        }
        return trip;
    }


    /**
     * Works like EcoTrackerJSON but uses the plugin JSON as given, with no rewriting.
     */
    public static String CanBusTrackerJSON(String token,String tracker, String from, String to, String json) {
        String trip = "";
        JSONObject obj = new JSONObject(json);
        try {
            String url = "report/tracker/generate/?hash=" + token
                    + "&trackers=" + "[" + tracker + "]"
                    + "&from=" + from + " 00:00:00"
                    + "&to=" + to + " 23:59:59"
                    + "&time_filter={\"from\":\"00:00:00\","
                    +               "\"to\":\"23:59:59\","
                    +               "\"weekdays\":[1,2,3,4,5,6,7]}"
                    + "&plugin=" + obj;

            url = url.replace(" ", "%20");
            log.info(url.replace("hash=" + token, "hash=***"));
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripReport: " + e);
        }
        return trip;
    }

    /**
     * Returns the sensor list of one tracker.
     */
    public static String getTrackerSensor(String token,int tracker_id) {
        String trip = "";
        try {
            String url = "tracker/sensor/list?hash=" + token + "&tracker_id="+tracker_id;
            url = url.replace(" ", "%20");
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTrackerSensor: " + e);
        }
        return trip;
    }

    /**
     * Retrieves a generated report by id.
     */
    public static String readReport(String token,int report_id) {
        String trip = "";
        try {
            String url = "report/tracker/retrieve/?hash=" + token + "&report_id="+report_id;
            url = url.replace(" ", "%20");
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripReport: " + e);
        }
        return trip;
    }

    /**
     * Deletes a generated report by id.
     */
    public static String deleteReport(String token,int report_id) {
        String trip = "";
        try {
            String url = "report/tracker/delete/?hash=" + token + "&report_id="+report_id;
            url = url.replace(" ", "%20");
            trip = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTripReport: " + e);
        }
        return trip;
    }

    /**
     * Returns the raw task list.
     */
    public static String getTask(String token) {
        String rutas = "";
        try {
            String url = "task/list?hash=" + token;
            url = url.replace(" ", "%20");
            rutas = getRequest(url);
        } catch (Exception e) {
            log.error("Error getRutas: " + e);
        }
        return rutas;
    }

    /**
     * Wraps filter as a one-element string array, so filter x gives filters=["x"], and wraps the
     * tracker id in brackets.
     */
    public static String getTaskFilter(String token, String tracker_id,String filter) {
        String rutas = "";
        try {
            String url = "task/list?hash=" + token+"&trackers=["+tracker_id+"]"+"&filters=[\""+filter+"\"]";
            url = url.replace(" ", "%20");
            rutas = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTaskFilter: " + e);
        }
        return rutas;
    }

    /**
     * Lists routes for one tracker between from and to, using the same filter wrapping as
     * getTaskFilter.
     */
    public static String getTaskRouteFilter(String token, String tracker_id,String filter,String from,String to) {
        String rutas = "";
        try {
            String url = "task/route/list?hash=" + token+"&trackers=["+tracker_id+"]"
                        +"&from="+from+"&to="+to+"&filters=[\""+filter+"\"]";
            url = url.replace(" ", "%20");
            rutas = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTaskFilter: " + e);
        }
        return rutas;
    }

    /**
     * Reads one checkpoint by id.
     */
    public static String getTaskCheckpoint(String token,String checkpoint_id) {
        String rutas = "";
        try {
            String url = "task/checkpoint/read?hash=" + token+"&checkpoint_id="+checkpoint_id;
            url = url.replace(" ","%20");
            rutas = getRequest(url);
        } catch (Exception e) {
            log.error("Error getTaskCheckpoint: " + e);
        }
        return rutas;
    }




    /**
     * Returns the raw route list.
     */
    public static String getRoute(String token) {
        String rutas = "";
        try {
            String url = "task/route/list?hash=" + token;
            url = url.replace(" ", "%20");
            rutas = getRequest(url);
        } catch (Exception e) {
            log.error("Error getRutas: " + e);
        }
        return rutas;
    }

    /**
     * checkpoint_ids is inserted as given, so the caller supplies the full list format.
     */
    public static String getCheckpoint(String token, String checkpoint_ids) {
        String point = "";
        try {
            String url = "task/checkpoint/list?hash=" + token+"&checkpoint_ids="+checkpoint_ids;
            url = url.replace(" ", "%20");
            point = getRequest(url);
        } catch (Exception e) {
            log.error("Error getCheckpoint: " + e);
        }
        return point;
    }

    /**
     * Returns the raw place list, encoding any spaces in the token.
     */
    public static String getPlace(String token) {
        String point = "";
        try {
            String url = "place/list?hash=" + token;
            url = url.replace(" ", "%20");
            point = getRequest(url);
        } catch (Exception e) {
            log.error("Error getPlace: " + e);
        }
        return point;
    }




    /**
     * Sends a raw command to a device through the panel path. device_id, command and type are
     * inserted as given, with only spaces encoded.
     */
    public static String sendCommand(String token, String device_id, String command,String type) {
        String response = "";
        try {
            String url = "panel/tracker/raw_command/send?hash=" + token+"&device_id="+device_id+"&command="+command+"&type="+type;
            url = url.replace(" ", "%20");
            response = getRequest(url);
        } catch (Exception e) {
            log.error("Error sendCommand: " + e);
        }
        return response;
    }

    /**
     * Returns the raw panel tracker list.
     */
    public static String panelTrackerList(String token) {
        String response = "";
        try {
            String url = "panel/tracker/list?hash=" + token;
            url = url.replace(" ", "%20");
            response = getRequest(url);
        } catch (Exception e) {
            log.error("Error panelTrackerList: " + e);
        }
        return response;
    }

    /**
     * Sends a message through the injector service as a GET whose path carries the recipient,
     * subject and text as segments after a fixed prefix. Only spaces in subject and text are
     * encoded, and the recipient is just trimmed. Returns true unless the reply starts with Error.
     */
    public static boolean SendMessage(String correo,String subject,String mensaje) {

        String result = "";
        String subj = "";
        String msj = "";
        boolean sale = false;
        try {
            subj = subject.replace(" ", "%20");
            msj = mensaje.replace(" ", "%20");


            // INJECTOR is absolute, so getRequest uses this URL as it is instead of prefixing API.
            String url = INJECTOR + "injector/0/1/10000001,10000002,10000003/" + correo.trim() + "/" + subj.trim() + "/" + msj.trim();

            result = getRequest(url);

            if(!result.startsWith("Error")){
                sale = true;
            }

        } catch (Exception e) {
            log.error("Error getIdleEvents: " + e);
        }
        return sale;
    }

    /**
     * Creates a route with its checkpoints in one GET. route and checkpoints are serialised as
     * JSON text, create_form is always true together with the given template id, and all spaces
     * are encoded. The URL is printed with the hash masked before sending.
     */
    public static String createTaskRoute(String token,JSONObject route,JSONArray checkpoints,int form_template_id) {
        String insert = "";
        try {
            String url = "task/route/create?hash=" + token
                        + "&route="+route.toString()
                        + "&checkpoints="+checkpoints.toString()
                        + "&create_form="+true
                        + "&form_template_id="+form_template_id;

            url = url.replace(" ","%20");
            System.out.println("Creando ruta: "+url.replace("hash=" + token, "hash=***"));

            insert = getRequest(url);
        } catch (Exception e) {
            log.error("Error createTaskRoute: " + e);

        }
        return insert;
    }

    /**
     * POST version of createTaskRoute. json must hold every field, including the hash, because
     * nothing is added to it.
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
     * Returns the raw list of form templates.
     */
    public static String listTemplate(String token) {
        String insert = "";
        try {
            String url = "form/template/list?hash=" + token;

            url = url.replace(" ","%20");

            insert = getRequest(url);
        } catch (Exception e) {
            log.error("Error createTaskRoute: " + e);
        }
        return insert;
    }





    /**
     * Returns the raw list of tracker groups.
     */
    public static String getTrackerGroups(String token) {
        String point = "";
        try {
            String url = "tracker/group/list?hash=" + token;
            url = url.replace(" ", "%20");

            point = getRequest(url);
        } catch (Exception e) {
            log.error("Error getPlace: " + e);
        }
        return point;
    }

    /**
     * trackers is inserted as given and group is sent as the id parameter.
     */
    public static String asignTrackersGroup(String token,int group,String trackers) {
        String point = "";
        try {
            String url = "tracker/group/assign?hash=" + token+"&trackers="+trackers+"&id="+group;
            url = url.replace(" ", "%20");

            point = getRequest(url);
        } catch (Exception e) {
            log.error("Error getPlace: " + e);
        }
        return point;
    }

    /**
     * Spaces in title become %20; color is inserted as given.
     */
    public static String UpdateTrackersGroup(String token,int group,String title,String color) {
        String point = "";
        try {
            String url = "tracker/group/update?hash=" + token+"&id="+group+"&title="+title+"&color="+color;
            url = url.replace(" ", "%20");
            point = getRequest(url);
        } catch (Exception e) {
            log.error("Error getPlace: " + e);
        }
        return point;
    }

}
