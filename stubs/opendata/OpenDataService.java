/*
 * Stand-in for the companion app's open-data web service, which these machines can't reach.
 * It serves the two calls that WWAPIImpl makes, on 127.0.0.1 at a free port: init_open_data
 * trades the one session key it accepts for a new ticket, and get_open_data looks each item up
 * in the directory that its starter hands it.
 */
package opendata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenDataService {

    private final HttpServer server;
    private final Set<String> tickets = new HashSet<>();

    /** directory: "id/type" to data. */
    public OpenDataService(String sessionKey, Map<String, String> directory) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk/opendata/init_open_data", ex -> answer(ex, req -> {
            JSONObject res = new JSONObject();
            if (!sessionKey.equals(req.optString("session_key"))) {
                return res.put("errcode", 40082).put("errmsg", "invalid session key");
            }
            String ticket = UUID.randomUUID().toString();
            synchronized (tickets) {
                tickets.add(ticket);
            }
            return res.put("errcode", 0).put("errmsg", "ok").put("open_data_ticket", ticket);
        }));
        server.createContext("/sdk/opendata/get_open_data", ex -> answer(ex, req -> {
            JSONObject res = new JSONObject();
            synchronized (tickets) {
                if (!tickets.contains(req.optString("open_data_ticket"))) {
                    return res.put("errcode", 40083).put("errmsg", "invalid ticket");
                }
            }
            JSONArray items = new JSONArray();
            JSONArray asked = req.getJSONArray("items");
            for (int i = 0; i < asked.length(); i++) {
                JSONObject item = asked.getJSONObject(i);
                String data = directory.get(item.getString("id") + "/" + item.getString("type"));
                items.put(new JSONObject().put("id", item.getString("id")).put("type", item.getString("type"))
                        .put("data", data == null ? "" : data));
            }
            return res.put("errcode", 0).put("errmsg", "ok").put("items", items);
        }));
        server.start();
    }

    /** Scheme, host and port, for the opendata.host setting. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Call {
        JSONObject on(JSONObject req) throws Exception;
    }

    private static void answer(HttpExchange ex, Call call) throws IOException {
        int status = 200;
        byte[] out;
        try {
            out = call.on(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            out = new byte[0];
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
