/*
 * Stand-in for the app's own server (/apimobile), which can't be had here. It answers every action
 * the app sends, as the app's code reads them, from its own data (stubs/data.json): users with
 * passwords, profiles and positions, places, lists worked out from the users, messages per pair of
 * users, statuses and push registrations, with a token issued at login. It also serves a plain
 * placeholder picture for every image address it hands out.
 * Alone: mvn -q compile exec:java -Dexec.args="8080 [stubs/data.json]"
 */
package net.lormelix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private final HttpServer http;
    private final JSONObject data;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> registrations = new HashMap<>();
    /** The actions asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ApiServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray u = data.getJSONArray("users");
        for (int i = 0; i < u.length(); i++)
            users.put(u.getJSONObject(i).getString("user_name"), u.getJSONObject(i));
        JSONArray m = data.getJSONArray("messages");
        for (int i = 0; i < m.length(); i++)
            messages.add(m.getJSONObject(i));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/apimobile", this::api);
        http.createContext("/img/", this::image);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The registration id stored for an installation, or null. */
    public synchronized String registrationId(String udid) {
        return registrations.get(udid);
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/data.json");
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port() + "/apimobile");
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String answer;
        try {
            answer = answer(p, base, "POST".equals(ex.getRequestMethod())).toString();
        } catch (JSONException e) {
            answer = "{\"head\":{\"status\":\"error\",\"error\":\"server\",\"errormsg\":\"Błąd serwera\"}}";
        }
        send(ex, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject answer(Map<String, String> p, String base, boolean post) throws JSONException {
        String action = p.containsKey("action") ? p.get("action") : "";
        requests.add(action);
        JSONObject head = new JSONObject().put("status", "ok").put("error", "").put("errormsg", "");
        JSONObject out = new JSONObject().put("head", head);

        if (action.equals("login")) {
            JSONObject u = users.get(p.get("user_name"));
            if (u == null || !u.getString("password").equals(p.get("password")))
                return error(out, "login", "Nieprawidłowa nazwa użytkownika lub hasło");
            String token = UUID.randomUUID().toString();
            tokens.put(token, u.getString("user_name"));
            u.put("online", true);
            return out.put("body", token);
        }
        if (action.equals("gcmRegister")) { // an installation registers at its first start, before any login
            if (p.get("udid") == null || p.get("registration_id") == null)
                return error(out, "gcm", "Brak identyfikatora urządzenia");
            registrations.put(p.get("udid"), p.get("registration_id"));
            return out.put("body", new JSONObject());
        }
        String me = tokens.get(p.get("auth"));
        if (me == null)
            return error(out, "auth", "Sesja wygasła, zaloguj się ponownie");
        JSONObject self = users.get(me);
        if (p.containsKey("lat") && p.containsKey("lng"))
            self.put("lat", Double.parseDouble(p.get("lat"))).put("lng", Double.parseDouble(p.get("lng")));
        head.put("user_name", me).put("listsHash", Integer.toString(data.getJSONArray("lists").toString().hashCode()))
                .put("adPublisher", "");

        switch (action) {
            case "lists":
                out.put("body", data.getJSONArray("lists"));
                break;
            case "list": {
                String key = p.containsKey("key") ? p.get("key") : "";
                double near = data.getDouble("near_km");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject u : users.values()) {
                    if (u == self) continue;
                    if (key.equals("all") || (key.equals("online") && u.getBoolean("online"))
                            || (key.equals("near") && km(self, u) <= near))
                        found.add(u);
                }
                if (!key.equals("all") && !key.equals("online") && !key.equals("near"))
                    return error(out, "list", "Nie ma takiej listy");
                if (key.equals("near"))
                    found.sort((a, b) -> Double.compare(km(self, a), km(self, b)));
                JSONArray rows = new JSONArray();
                for (JSONObject u : found)
                    rows.put(new JSONObject().put("user_name", u.getString("user_name"))
                            .put("desc", key.equals("near") ? distance(self, u) : desc(u))
                            .put("pic", pic(base, u)).put("online", u.getBoolean("online") ? "1" : "0"));
                out.put("body", rows);
                break;
            }
            case "places": {
                JSONArray places = data.getJSONArray("places"), rows = new JSONArray();
                List<JSONObject> sorted = new ArrayList<>();
                for (int i = 0; i < places.length(); i++) sorted.add(places.getJSONObject(i));
                sorted.sort((a, b) -> Double.compare(km(self, a), km(self, b)));
                for (JSONObject pl : sorted) {
                    int now = 0;
                    for (JSONObject u : users.values())
                        if (u.getBoolean("online") && km(u, pl) <= 1) now++;
                    rows.put(new JSONObject().put("place_id", pl.getString("place_id"))
                            .put("place_name", pl.getString("place_name")).put("place_city", pl.getString("place_city"))
                            .put("place_count", pl.getString("place_count")).put("place_countNow", Integer.toString(now))
                            .put("distance", distance(self, pl))
                            .put("pic", base + "/img/place_" + pl.getString("place_id") + ".png"));
                }
                out.put("body", rows);
                break;
            }
            case "messages": {
                Map<String, JSONObject> rows = new LinkedHashMap<>();
                List<JSONObject> newestFirst = new ArrayList<>(messages);
                newestFirst.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
                for (JSONObject m : newestFirst) {
                    String other = m.getString("from").equals(me) ? m.getString("to")
                            : m.getString("to").equals(me) ? m.getString("from") : null;
                    if (other == null) continue;
                    JSONObject row = rows.get(other);
                    if (row == null) {
                        JSONObject u = users.get(other);
                        row = new JSONObject().put("user_name", other).put("txt", m.getString("txt"))
                                .put("time", time(m)).put("pic", pic(base, u))
                                .put("online", u.getBoolean("online") ? "1" : "0").put("count", 0).put("read", "yes");
                        rows.put(other, row);
                    }
                    row.put("count", row.getInt("count") + 1);
                    if (m.getString("to").equals(me) && !m.getBoolean("read")) row.put("read", "no");
                }
                JSONArray body = new JSONArray();
                for (JSONObject row : rows.values()) body.put(row.put("count", Integer.toString(row.getInt("count"))));
                out.put("body", body);
                break;
            }
            case "user": {
                JSONObject u = users.get(p.get("user_name"));
                if (u == null)
                    return error(out, "user", "Nie ma takiego użytkownika");
                JSONArray pics = new JSONArray(), names = u.getJSONArray("pics");
                for (int i = 0; i < names.length(); i++)
                    pics.put(new JSONObject().put("thumb", base + "/img/" + u.getString("user_name") + "_" + i + "_t.png")
                            .put("uri", base + "/img/" + u.getString("user_name") + "_" + i + ".png")
                            .put("desc", names.getString(i)));
                out.put("body", new JSONObject().put("age", u.getString("age")).put("user_city", u.getString("city"))
                        .put("distance", u == self ? "" : distance(self, u))
                        .put("user_status", data.getJSONArray("statuses").getString(u.getInt("status")))
                        .put("user_statustext", u.getString("statustext")).put("pic", pics)
                        .put("detail", u.getJSONArray("detail")));
                break;
            }
            case "msg": {
                JSONObject u = users.get(p.get("user_name"));
                if (u == null)
                    return error(out, "msg", "Nie ma takiego użytkownika");
                String other = u.getString("user_name");
                if (post) {
                    String txt = p.containsKey("pm_text") ? p.get("pm_text").trim() : "";
                    if (txt.isEmpty())
                        return error(out, "msg", "Wiadomość jest pusta");
                    messages.add(new JSONObject().put("from", me).put("to", other).put("txt", txt)
                            .put("time", System.currentTimeMillis()).put("read", false));
                }
                JSONArray list = new JSONArray();
                List<JSONObject> oldestFirst = new ArrayList<>(messages);
                oldestFirst.sort((a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
                for (JSONObject m : oldestFirst) {
                    boolean mine = m.getString("from").equals(me) && m.getString("to").equals(other);
                    boolean theirs = m.getString("from").equals(other) && m.getString("to").equals(me);
                    if (theirs) m.put("read", true);
                    if (mine || theirs)
                        list.put(new JSONObject().put("user_name", m.getString("from")).put("txt", m.getString("txt"))
                                .put("time", time(m)));
                }
                out.put("body", new JSONObject().put("desc", desc(u)).put("list", list));
                break;
            }
            case "status": {
                int status = Integer.parseInt(p.containsKey("user_status") ? p.get("user_status") : "0");
                if (status < 0 || status >= data.getJSONArray("statuses").length())
                    return error(out, "status", "Nieprawidłowy status");
                self.put("status", status).put("statustext", p.containsKey("user_statustext") ? p.get("user_statustext") : "")
                        .put("public_wall", "yes".equals(p.get("public_wall")));
                out.put("body", new JSONObject().put("user_status", data.getJSONArray("statuses").getString(status))
                        .put("user_statustext", self.getString("statustext")));
                break;
            }
            default:
                return error(out, "action", "Nieznana akcja");
        }
        int unread = 0;
        for (JSONObject m : messages)
            if (m.getString("to").equals(me) && !m.getBoolean("read")) unread++;
        head.put("pm_new_count", Integer.toString(unread));
        return out;
    }

    private static JSONObject error(JSONObject out, String error, String msg) throws JSONException {
        out.getJSONObject("head").put("status", "error").put("error", error).put("errormsg", msg);
        return out;
    }

    private static String desc(JSONObject u) throws JSONException {
        String age = u.getString("age"), city = u.getString("city");
        return age + (!age.isEmpty() && !city.isEmpty() ? ", " : "") + city;
    }

    private static String pic(String base, JSONObject u) throws JSONException {
        return u.getJSONArray("pics").length() == 0 ? "" : base + "/img/" + u.getString("user_name") + "_0_t.png";
    }

    private static String time(JSONObject m) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.optLong("time")));
    }

    /** Great-circle distance in km. */
    static double km(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("lat")), lat2 = Math.toRadians(b.optDouble("lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.optDouble("lng") - a.optDouble("lng"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static String distance(JSONObject a, JSONObject b) {
        return String.format(java.util.Locale.ROOT, "%.1f km", km(a, b));
    }

    /** A plain picture of one colour, worked out from its address, as a PNG. */
    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath();
        int w = name.endsWith("_t.png") ? 100 : 300, h = w * 6 / 5, rgb = name.hashCode() & 0x7f7f7f;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        send(ex, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (d.length >> 24), (byte) (d.length >> 16), (byte) (d.length >> 8), (byte) d.length});
        out.write(t);
        out.write(d);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(d);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
