/*
 * STAND-IN, not the real services: a small replacement for the two servers that
 * BrewspyDataRetriever asks, which cannot be reached here. One loopback HTTP server serves both
 * from a data file (stubs/data.json):
 *   POST /api/widgetstatus     the data server: the posted login (username, token) picks the user;
 *                              answers {"status":200,"ts":...,"data":[...]}, each tap's "plaato"
 *                              filled from the keg pins posted in "plaato"; 401 for a bad login.
 *   GET  /<auth>/get/v<pin>    the keg server: that keg's pin as a one-element JSON array;
 *                              404 for an unknown keg, an empty body for an unknown pin.
 * Alone: java -cp <android-all jar, for org.json> stubs/StubServer.java [port] [data file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    public static final String DATA_PATH = "/api/widgetstatus";
    /** The keg server's address pattern under the base URL: the keg's auth, then the pin. */
    public static final String KEG_PATH = "/%s/get/v%s";

    private final JSONObject store;

    private StubServer(JSONObject store) {
        this.store = store;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port, Path dataFile) throws IOException, JSONException {
        StubServer stub = new StubServer(new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099,
                Paths.get(args.length > 1 ? args[1] : "stubs/data.json"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("-Dmyspindel.data.url=" + base + DATA_PATH + " -Dmyspindel.plaato.url=" + base + KEG_PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        try {
            if ("POST".equals(exchange.getRequestMethod()) && DATA_PATH.equals(path)) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject user = findUser(body);
                if (user == null) {
                    send(exchange, 401, "");
                } else {
                    send(exchange, 200, widgetStatus(user, body.optJSONArray("plaato")).toString());
                }
            } else if (parts.length == 4 && parts[2].equals("get") && parts[3].startsWith("v")) {
                JSONObject keg = store.getJSONObject("kegs").optJSONObject(parts[1]);
                if (keg == null) {
                    send(exchange, 404, "");
                } else {
                    String pin = keg.optString(parts[3].substring(1), null);
                    send(exchange, 200, pin == null ? "" : new JSONArray().put(pin).toString());
                }
            } else {
                send(exchange, 404, "");
            }
        } catch (JSONException e) {
            send(exchange, 400, "");
        }
    }

    private JSONObject findUser(JSONObject login) throws JSONException {
        JSONArray users = store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(login.optString("username"))
                    && user.getString("token").equals(login.optString("token"))) {
                return user;
            }
        }
        return null;
    }

    /** The user's devices, each tap's "plaato" given its level and volume from the posted pins. */
    private JSONObject widgetStatus(JSONObject user, JSONArray kegs) throws JSONException {
        JSONArray data = new JSONArray(user.getJSONArray("data").toString());
        for (int i = 0; i < data.length(); i++) {
            JSONArray taps = data.getJSONObject(i).optJSONArray("taps");
            for (int t = 0; taps != null && t < taps.length(); t++) {
                JSONObject plaato = taps.getJSONObject(t).optJSONObject("plaato");
                JSONObject pins = plaato == null ? null : postedPins(kegs, plaato.optString("auth"));
                if (pins != null && pins.has("48")) {
                    plaato.put("pcnt", Math.round(Double.parseDouble(pins.getString("48"))));
                }
                if (pins != null && pins.has("51")) {
                    plaato.put("vol", pins.getString("51") + " " + pins.optString("74"));
                }
            }
        }
        return new JSONObject()
                .put("status", 200)
                .put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("data", data);
    }

    private JSONObject postedPins(JSONArray kegs, String auth) throws JSONException {
        for (int i = 0; kegs != null && i < kegs.length(); i++) {
            if (auth.equals(kegs.getJSONObject(i).optString("auth"))) {
                return kegs.getJSONObject(i);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
