package stub.backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the beacon SDK's back office (reached through co.vallemex.neioo's ApiClient), on
 * this machine's loopback address:
 * - GET /api/space_campaigns?beacon_sn=SN answers with the space that holds that beacon (its
 *   beacons, actions, campaigns and criterias), out of the spaces given at the start, or with an
 *   empty object when none holds it;
 * - POST /objects/report_bucket/create.json keeps the report bucket it is sent (see getReports).
 * A request without the app key given at the start (header X-App-Key) is refused with 401.
 * Run: java stub.backoffice.BackOfficeServer PORT APP_KEY SPACES.json (a JSON array of spaces).
 */
public class BackOfficeServer {
    private final HttpServer server;
    private final String appKey;
    private final JSONArray spaces;
    private final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();

    /** Port 0 takes a free port. */
    public BackOfficeServer(int port, String appKey, JSONArray spaces) throws IOException {
        this.appKey = appKey;
        this.spaces = spaces;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/space_campaigns", this::spaceCampaigns);
        server.createContext("/objects/report_bucket/create.json", this::createReportBucket);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        String spaces = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        BackOfficeServer server = new BackOfficeServer(Integer.parseInt(args[0]), args[1], new JSONArray(spaces));
        System.out.println("Back office at " + server.getUrl());
    }

    /** The base address to give the SDK's setting. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The report buckets received so far, oldest first. */
    public List<JSONObject> getReports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void spaceCampaigns(HttpExchange exchange) throws IOException {
        if (!refused(exchange)) {
            String sn = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("beacon_sn=")) {
                    sn = URLDecoder.decode(pair.substring("beacon_sn=".length()), "UTF-8");
                }
            }
            answer(exchange, 200, spaceHolding(sn).toString());
        }
    }

    private void createReportBucket(HttpExchange exchange) throws IOException {
        if (!refused(exchange)) {
            try {
                reports.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
                answer(exchange, 200, "{}");
            } catch (JSONException e) {
                answer(exchange, 400, "{\"error\":\"not a JSON object\"}");
            }
        }
    }

    private JSONObject spaceHolding(String sn) {
        try {
            for (int i = 0; i < spaces.length(); i++) {
                JSONArray beacons = spaces.getJSONObject(i).getJSONArray("beacons");
                for (int j = 0; j < beacons.length(); j++) {
                    if (beacons.getJSONObject(j).getString("sn").equals(sn)) {
                        return spaces.getJSONObject(i);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("spaces need beacons with an sn", e);
        }
        return new JSONObject();
    }

    private boolean refused(HttpExchange exchange) throws IOException {
        if (appKey.equals(exchange.getRequestHeaders().getFirst("X-App-Key"))) {
            return false;
        }
        answer(exchange, 401, "{\"error\":\"unknown app key\"}");
        return true;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
