/*
 * Serves watch requests by turning each into a key of method plus the path after /REST/v2/ and
 * dispatching it, all under a lock on the PortalServerStub so its shared users and panels change
 * one request at a time. The body is read as form fields when Content-Type names
 * x-www-form-urlencoded, else as JSON, and an empty body gives no fields. Only POST auth/login
 * goes without a token: it checks the password and hands out a token bound to the account alone;
 * every other key needs the token header to name a session in this handler's own map, or it fails
 * with 401/999. POST panels/panel issues a further token whose session carries the chosen mac,
 * once the account is found to list that panel, and the mode and scene keys refuse a session
 * without one (400/015). A Fail becomes its status and envelope, with panelCode when set; any
 * other exception becomes a 500 envelope.
 */
package com.garlenex.fourSecure.stub;

// Stand-in for the portal server's REST/v2/ API that the watch app calls (service/ServerApiService:
// Retrofit, base string wear_base_url + "REST/v2/"), for tests and manual runs only. An HttpHandler
// for the context "/REST/v2/" of PortalServerStub's server: it answers from that stub's users and
// panels (user(account), panel(mac): the live state, so a mode set here shows on the phone's
// routes and the other way round), and keeps its own watch sessions. Scenes are those of the panel's
// one scene store (ScenesRoutes.scenes), as the phone's scene list shows them.
//   success  HTTP 200, {"result":true,"code":"000","message":"OK"[, "token"][, "data"]}
//   failure  HTTP 4xx, {"result":false,"code":"<code>","message":"<text>"[, "panelCode"]}
// (the watch takes any non-2xx answer as a failure and reads code/message/panelCode from its body).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WearRoutes implements HttpHandler {

    public static final String CONTEXT = "/REST/v2/";

    /** A watch session: the account and, after panels/panel, the panel it works on. */
    private static final class Session {
        final String account;
        final String mac;
        Session(String account, String mac) { this.account = account; this.mac = mac; }
    }

    private static final class Fail extends Exception {
        final int status; final String code; final String panelCode;
        Fail(int status, String code, String message) { this(status, code, null, message); }
        Fail(int status, String code, String panelCode, String message) {
            super(message); this.status = status; this.code = code; this.panelCode = panelCode;
        }
    }

    private final PortalServerStub stub;
    private final Map<String, Session> sessions = new HashMap<>();
    private final AtomicInteger tokenCounter = new AtomicInteger();

    public WearRoutes(PortalServerStub stub) { this.stub = stub; }

    // ---------------------------------------------------------------- routes

    private JSONObject route(String key, Session s, JSONObject p) throws Exception {
        switch (key) {
            case "GET auth/logout":
                sessions.values().remove(s);
                return ok();
            case "GET panels/panels":
                return ok().put("data", panelList(s));
            case "POST panels/panel":
                return ok().put("token", newToken(new Session(s.account, ownedPanel(s, p.optString("mac")).getString("mac"))));
            case "GET panel/mode":
                return ok().put("data", modes(current(s)));
            case "POST panel/mode":
                setMode(current(s), p);
                return ok();
            case "GET ha/scenes":
                return ok().put("data", scenes(current(s)));
            case "POST ha/scene_apply":
                applyScene(current(s), p.optString("sn"));
                return ok();
            default:
                throw new Fail(404, "404", "Unknown command " + key);
        }
    }

    /** Body {account, password, login_entry, dealer_group, app_name}. */
    private JSONObject login(JSONObject p) throws Exception {
        String account = p.optString("account");
        JSONObject user = stub.user(account);
        if (user == null) throw new Fail(401, "010", "User ID does not exist");
        if (!user.getString("password").equals(p.optString("password")))
            throw new Fail(401, "011", "Wrong user ID or password");
        return ok().put("token", newToken(new Session(account, null)));
    }

    private JSONArray panelList(Session s) throws JSONException {
        JSONObject user = stub.user(s.account);
        JSONArray own = user.getJSONArray("panels");
        JSONArray list = new JSONArray();
        for (int i = 0; i < own.length(); i++) {
            JSONObject p = stub.panel(own.getString(i));
            if (p == null) continue;
            list.put(new JSONObject()
                    .put("mac", p.getString("mac")).put("name", p.getString("name"))
                    .put("xml_version", p.getString("xml_version")).put("master", p.getString("master"))
                    .put("favorite", p.getString("mac").equals(user.optString("favorite")) ? "1" : "0")
                    .put("type", p.getString("type")).put("is_subscribed", p.getString("is_subscribed")));
        }
        return list;
    }

    private static JSONArray modes(JSONObject panel) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray areas = panel.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = areas.getJSONObject(i);
            out.put(new JSONObject().put("area", Integer.parseInt(a.getString("area")))
                    .put("mode", a.getString("mode")).put("burglar", false));
        }
        return out;
    }

    /** JSON body {area: int, mode: "disarm"|"arm"|"home", pincode}; the next GET panel/mode shows it. */
    private static void setMode(JSONObject panel, JSONObject p) throws Exception {
        String mode = p.optString("mode");
        if (!mode.equals("arm") && !mode.equals("disarm") && !mode.equals("home"))
            throw new Fail(400, "996", "4", "Unknown mode " + mode);
        if (!panel.getString("pincode").equals(p.optString("pincode")))
            throw new Fail(400, "996", "83", "Wrong PIN code");
        JSONObject area = null;
        JSONArray areas = panel.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++)
            if (areas.getJSONObject(i).getString("area").equals(p.optString("area"))) area = areas.getJSONObject(i);
        if (area == null) throw new Fail(400, "996", "4", "No area " + p.optString("area"));
        area.put("mode", mode);
    }

    private JSONArray scenes(JSONObject panel) throws JSONException, IOException {
        String mac = panel.getString("mac");
        JSONArray src = ScenesRoutes.scenes(panel);
        JSONArray out = new JSONArray();
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject sc = new JSONObject(src.getJSONObject(i).toString());
            sc.put("mac", mac);
            out.put(sc);
        }
        return out;
    }

    /**
     * Form sn=<scene no>: the number is appended to the panel's "applied_scenes" (PortalServerStub
     * panel(mac), cleared by its reset()); a scene the panel doesn't have is refused.
     */
    private void applyScene(JSONObject panel, String sn) throws Exception {
        JSONArray list = scenes(panel);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString("no").equals(sn)) {
                if (!panel.has("applied_scenes")) panel.put("applied_scenes", new JSONArray());
                panel.getJSONArray("applied_scenes").put(sn);
                return;
            }
        }
        throw new Fail(400, "996", "4", "No scene " + sn);
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject current(Session s) throws Fail {
        if (s.mac == null) throw new Fail(400, "015", "No panel is selected");
        return ownedPanel(s, s.mac);
    }

    private JSONObject ownedPanel(Session s, String mac) throws Fail {
        JSONObject user = stub.user(s.account);
        JSONObject panel = stub.panel(mac);
        JSONArray own = user == null ? null : user.optJSONArray("panels");
        for (int i = 0; panel != null && own != null && i < own.length(); i++)
            if (mac.equals(own.optString(i))) return panel;
        throw new Fail(400, "015", "Panel " + mac + " is not linked to this account");
    }

    private String newToken(Session s) {
        String token = String.format("wear-%04d-%08x", tokenCounter.incrementAndGet(), (int) (Math.random() * Integer.MAX_VALUE));
        sessions.put(token, s);
        return token;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", true).put("code", "000").put("message", "OK");
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            synchronized (stub) {
                String path = ex.getRequestURI().getPath();
                String key = ex.getRequestMethod() + " " + (path.startsWith(CONTEXT) ? path.substring(CONTEXT.length()) : path);
                try {
                    JSONObject params = params(ex);
                    if (key.equals("POST auth/login")) {
                        answer = login(params);
                    } else {
                        Session s = sessions.get(ex.getRequestHeaders().getFirst("token"));
                        if (s == null) throw new Fail(401, "999", "Token is invalid, please log in again");
                        answer = route(key, s, params);
                    }
                } catch (Fail f) {
                    status = f.status;
                    answer = new JSONObject().put("result", false).put("code", f.code).put("message", f.getMessage());
                    if (f.panelCode != null) answer.put("panelCode", f.panelCode);
                }
            }
        } catch (Exception e) {
            status = 500;
            try {
                answer = new JSONObject().put("result", false).put("code", "500").put("message", "Stand-in error: " + e);
            } catch (JSONException je) { throw new IOException(je); }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** A JSON body (login, set mode) or a form body (panels/panel, scene apply). */
    private static JSONObject params(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = new JSONObject();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (body.isEmpty()) return p;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("x-www-form-urlencoded")) {
            PortalServerStub.addForm(p, body);
            return p;
        }
        return new JSONObject(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
