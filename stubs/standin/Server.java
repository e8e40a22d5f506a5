// A stand-in for the vendor's HTTP API on the JDK's HttpServer, loopback:
// it keeps what is posted and answers from it; firmware lists and zips come from stubs/firmware/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Server {
    /** The one device type the vendor has firmware for. */
    public static final String TYPE = "ZeCircle2";
    /** Firmware offers: one folder each, its part files named "<Name>_<versionTxt>.bin". */
    public static final File FIRMWARE = new File("stubs/firmware");

    /** One request as received. */
    public static class Req {
        public final String method, path, body, auth;
        Req(String method, String path, String body, String auth) {
            this.method = method; this.path = path; this.body = body; this.auth = auth;
        }
        public String toString() { return method + " " + path + " " + body; }
    }

    public final List<Req> requests = new CopyOnWriteArrayList<>();
    /** watch_ID -> the posted pairing report. */
    public final Map<String, JSONObject> pairings = new ConcurrentHashMap<>();
    /** date -> the posted daily activity. */
    public final Map<String, JSONObject> daily = new ConcurrentHashMap<>();
    /** date -> "HH:mm" -> heart rate. */
    public final Map<String, TreeMap<String, Integer>> rates = new ConcurrentHashMap<>();
    /** account_id -> password, account_id -> last token issued. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    /** The firmware folder offered: "current" (same versions as a 1.0.0 watch: no update), "newer", "extra" (newer and a part the app doesn't know); null = none. */
    public volatile String firmware = "current";
    /** Marks every part of the offer force:true. */
    public volatile boolean force;

    private HttpServer http;
    private String base;
    private int tokenCount;

    /** Starts on a free loopback port; returns "http://127.0.0.1:<port>". */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public void account(String id, String password) {
        passwords.put(id, password);
    }

    /** Seeds a heart rate as if uploaded ("yyyy-MM-dd", "HH:mm"). */
    public synchronized void rate(String date, String time, int value) {
        rates.computeIfAbsent(date, d -> new TreeMap<>()).put(time, value);
    }

    /** Requests whose path starts with the given text. */
    public int calls(String pathStart) {
        int n = 0;
        for (Req r : requests) if (r.path.startsWith(pathStart)) n++;
        return n;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Req(method, path, body, ex.getRequestHeaders().getFirst("Authorization")));
        int status = 200;
        Object out;
        try {
            synchronized (this) {
                out = route(method, path, body.isEmpty() ? null : new JSONObject(body));
            }
            if (out instanceof Integer) {
                status = (Integer) out;
                out = "{}";
            }
        } catch (Exception e) {
            status = e instanceof org.json.JSONException || e instanceof RuntimeException ? 400 : 500;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/zip" : "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Returns the answer: a JSON value, zip bytes, or an Integer HTTP error status. */
    private Object route(String method, String path, JSONObject in) throws Exception {
        String[] p = path.substring(1).split("/");
        String key = method + " " + path;
        if (key.equals("POST /v1/pairing/pair")) {
            pairings.put(in.getString("watch_ID"), in);
            return in;
        }
        if (key.startsWith("GET /v1/pairing/unpair/") && p.length == 4) {
            return pairings.remove(p[3]) == null ? 404 : "{}";
        }
        if (key.startsWith("GET /v1/firmware/last/") && p.length == 4) {
            return firmwareList(p[3]);
        }
        if (key.startsWith("GET /firmware/") && path.endsWith(".zip") && p.length == 2) {
            return zip(p[1].substring(0, p[1].length() - 4));
        }
        if (key.startsWith("GET /v1/data/tracking/activities/daily/AVGRATE/") && p.length == 8 && p[7].matches("\\d+d")) {
            LocalDate end = LocalDate.parse(p[6]);
            JSONArray arr = new JSONArray();
            for (LocalDate d = end.minusDays(Integer.parseInt(p[7].replace("d", "")) - 1); !d.isAfter(end); d = d.plusDays(1)) {
                TreeMap<String, Integer> day = rates.get(d.toString());
                if (day == null || day.isEmpty()) continue;
                int sum = 0;
                for (int v : day.values()) sum += v;
                arr.put(new JSONObject().put("date", d.toString()).put("value", String.valueOf(Math.round(sum / (float) day.size()))));
            }
            return arr;
        }
        if (key.startsWith("GET /v1/data/tracking/activities/minute/AVGRATE/") && p.length == 7) {
            JSONArray arr = new JSONArray();
            TreeMap<String, Integer> day = rates.get(LocalDate.parse(p[6]).toString());
            if (day != null) {
                for (Map.Entry<String, Integer> e : day.entrySet()) {
                    arr.put(new JSONObject().put("time", e.getKey()).put("value", String.valueOf(e.getValue())));
                }
            }
            return arr;
        }
        if (key.equals("POST /v1/data/tracking/activities")) {
            JSONArray values = in.getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                JSONObject v = values.getJSONObject(i);
                String begin = v.getString("beginTime");
                rate(begin.substring(0, 10), begin.substring(11, 16), v.getInt("avgRate"));
            }
            return "{}";
        }
        if (key.equals("POST /v1/data/tracking/activities/daily")) {
            daily.put(in.getString("date"), in);
            return in;
        }
        if (key.equals("POST /v1/account/token")) {
            String id = in.getString("account_id");
            if (!in.optString("password").equals(passwords.get(id))) return 401;
            String token = "token-" + id + "-" + (++tokenCount);
            tokens.put(id, token);
            return new JSONObject().put("token", token);
        }
        if (key.equals("POST /v1/account/password")) {
            String id = in.getString("account_id");
            if (!passwords.containsKey(id)) return 404;
            if (!in.optString("old_password").equals(passwords.get(id))) return 403;
            passwords.put(id, in.getString("new_password"));
            return "{}";
        }
        return 404;
    }

    private File[] parts(String offer) {
        File[] files = offer == null || offer.contains("..") ? null : new File(FIRMWARE, offer).listFiles((d, n) -> n.endsWith(".bin"));
        if (files != null) Arrays.sort(files);
        return files;
    }

    /** {"globalUrl", "firmwares"} for the offer; {} when there is none (the app then finds no update). */
    private Object firmwareList(String type) throws Exception {
        if (!type.equalsIgnoreCase(TYPE)) return 404;
        File[] files = parts(firmware);
        if (files == null || files.length == 0) return "{}";
        JSONArray list = new JSONArray();
        for (File f : files) {
            String n = f.getName();
            list.put(new JSONObject().put("name", n.substring(0, n.indexOf('_')))
                    .put("fileName", n).put("versionTxt", n.substring(n.indexOf('_') + 1, n.length() - 4))
                    .put("force", force).put("productName", TYPE));
        }
        return new JSONObject().put("globalUrl", base + "/firmware/" + firmware + ".zip").put("firmwares", list);
    }

    /** The offer's part files zipped, flat. */
    private Object zip(String offer) throws IOException {
        File[] files = parts(offer);
        if (files == null || files.length == 0) return 404;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
