// Stand-in for the HTTP servers the app calls, which can't be reached from here: the device
// cloud's /app/messages and WeChat's /sns/oauth2/access_token, /sns/oauth2/refresh_token and
// /sns/userinfo, served on loopback from the data a run gives it (stubs/data/http-stub.json shows
// its form). The app reaches it when the system property "smarthome.server" holds url(). Like
// WeChat, it answers a refused WeChat call with status 200 and an errcode.
package stubserver;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StubServer implements HttpHandler {

    private final HttpServer server;
    /** Each cloud user id's alarm messages, newest first. */
    private final JSONObject messages;
    /** WeChat authorization codes and the open id each one is for; a code is used once. */
    private final JSONObject codes;
    /** WeChat profiles by open id. */
    private final JSONObject users;
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    public StubServer(JSONObject data) throws IOException, JSONException {
        messages = data.getJSONObject("messages");
        codes = data.getJSONObject("wechat").getJSONObject("codes");
        users = data.getJSONObject("wechat").getJSONObject("users");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/app/messages":
                    String uid = GizWifiSDK.sharedInstance().uidForToken(exchange.getRequestHeaders().getFirst("X-Gizwits-User-token"));
                    if (uid == null) {
                        send(exchange, 401, new JSONObject().put("error_message", "token invalid"));
                        return;
                    }
                    JSONArray all = messages.optJSONArray(uid) == null ? new JSONArray() : messages.getJSONArray(uid);
                    int skip = Integer.parseInt(query.get("skip"));
                    int end = Math.min(all.length(), skip + Integer.parseInt(query.get("limit")));
                    JSONArray page = new JSONArray();
                    for (int i = skip; i < end; i++) {
                        page.put(all.get(i));
                    }
                    send(exchange, 200, new JSONObject().put("objects", page));
                    return;
                case "/sns/oauth2/access_token":
                    String openId = (String) codes.remove(query.get("code"));
                    issueTokens(exchange, openId, 40029);
                    return;
                case "/sns/oauth2/refresh_token":
                    issueTokens(exchange, refreshTokens.get(query.get("refresh_token")), 40030);
                    return;
                case "/sns/userinfo":
                    String owner = accessTokens.get(query.get("access_token"));
                    if (owner == null || !owner.equals(query.get("openid"))) {
                        send(exchange, 200, new JSONObject().put("errcode", 40014));
                    } else {
                        send(exchange, 200, users.getJSONObject(owner));
                    }
                    return;
                default:
                    send(exchange, 404, new JSONObject());
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, new JSONObject());
        }
    }

    private void issueTokens(HttpExchange exchange, String openId, int refusal) throws IOException, JSONException {
        if (openId == null) {
            send(exchange, 200, new JSONObject().put("errcode", refusal));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, openId);
        refreshTokens.put(refreshToken, openId);
        send(exchange, 200, new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("openid", openId).put("expires_in", 7200));
    }

    /**
     * The body is UTF-8. WeChat's answers name ISO-8859-1 as their charset all the same, which the
     * app undoes for the nickname.
     */
    private void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        boolean weChat = exchange.getRequestURI().getPath().startsWith("/sns/");
        exchange.getResponseHeaders().set("Content-Type", "application/json" + (weChat ? "; charset=ISO-8859-1" : ""));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
