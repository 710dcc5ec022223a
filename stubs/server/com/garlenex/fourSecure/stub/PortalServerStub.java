package com.garlenex.fourSecure.stub;

// Stand-in for the portal server (the "v2" REST API that base_url points at), for tests
// and manual runs only. An HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps users,
// panels, sessions and panel state in memory, seeded from seed.json beside this file, and answers
// each command from that state in the envelope the app checks:
//   success  {"result":true,"code":"000","message":"OK","data":...}
//   failure  {"result":false,"code":"<code>","message":"<text>"}
// Paths are those of command/HomePortalCommands.kt ("METHOD:path" → METHOD /v2/path).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalServerStub {

    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    private static final String PREFIX = "/v2/";
    /** Failed logins of an account after which it answers "018" (captcha) until the captcha is solved. */
    static final int MAX_FAILED_LOGINS = 3;

    /** One logged-in session: the account and, once chosen, the panel it works on. */
    static final class Session {
        final JSONObject user;
        final String mac;
        String token;
        Session(JSONObject user, String mac) { this.user = user; this.mac = mac; }
    }

    /** Thrown by a handler to answer a failure envelope. */
    static final class Fail extends Exception {
        final int status; final String code;
        /** More fields of the failure answer (e.g. panelCode, data), or null. */
        JSONObject extra;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    interface Handler { Object handle(Session s, JSONObject params) throws Exception; }

    private final JSONObject seed;
    final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> panels = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, HttpHandler> files = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private final AtomicInteger tokenCounter = new AtomicInteger();
    private int expiredStatus = 401;
    private HttpServer server;
    private PushSocket socket;

    public PortalServerStub() throws IOException, JSONException { this(Paths.get(DEFAULT_SEED)); }

    public PortalServerStub(Path seedFile) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        reset();
        registerRoutes();
    }

    // ---------------------------------------------------------------- API for tests and main()

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.createContext(WearRoutes.CONTEXT, new WearRoutes(this));
        files.forEach(server::createContext);
        server.start();
        socket = new PushSocket(port + 1);
        socket.start();
    }

    /** Stops outside the lock, so a request being served (it takes the lock) can finish. */
    public void stop() throws InterruptedException {
        HttpServer s;
        PushSocket p;
        synchronized (this) { s = server; server = null; p = socket; socket = null; }
        if (s != null) s.stop(0);
        if (p != null) p.stop(1000);
    }

    /** Phones connected to the real-time push (websocket_url, on port + 1). */
    public synchronized int pushClients() { return socket.getConnections().size(); }

    /** Serves another path on the same port (after start), e.g. the watch's "/REST/v2/" routes. */
    public synchronized void addContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public synchronized int port() { return server.getAddress().getPort(); }

    /** The base_url the app needs for this server, e.g. http://127.0.0.1:18080/v2/ */
    public synchronized String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }

    /** Puts users and panels back to the seed and ends every session. */
    public synchronized void reset() throws JSONException {
        users.clear(); panels.clear(); sessions.clear(); requestLog.clear();
        JSONArray ps = seed.getJSONArray("panels");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = new JSONObject(ps.getJSONObject(i).toString());
            JSONArray devices = p.getJSONArray("devices");
            for (int d = 0; d < devices.length(); d++) completeDevice(p, devices.getJSONObject(d));
            panels.put(p.getString("mac"), p);
        }
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = new JSONObject(us.getJSONObject(i).toString());
            users.put(u.getString("account"), u);
        }
    }

    /** Gives a device of the panel the seed's device_defaults it lacks, the panel's mac and its area's name. */
    JSONObject completeDevice(JSONObject panel, JSONObject dev) throws JSONException {
        JSONObject defaults = seed.getJSONObject("device_defaults");
        for (Iterator<String> k = defaults.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!dev.has(key)) dev.put(key, defaults.get(key));
        }
        dev.put("mac", panel.getString("mac"));
        return dev.put("area_name", areaOf(panel, dev.getString("area")).optString("area_name"));
    }

    /**
     * Ends every session: the next request with one of those tokens gets HTTP 401 (or, after
     * setExpiredAnswerStatus(200), an HTTP 200 failure) with code "999".
     */
    public synchronized void expireTokens() { sessions.clear(); }

    /** 401 (default): token expiry as an HTTP status; 200: as the in-band code "999" only. */
    public synchronized void setExpiredAnswerStatus(int status) { expiredStatus = status; }

    /** "METHOD path" of every request so far, e.g. "POST auth/login". */
    public synchronized List<String> requests() { return new ArrayList<>(requestLog); }

    /** Current state of a panel (areas with their modes, devices, status ...), for assertions. */
    public synchronized JSONObject panel(String mac) { return panels.get(mac); }

    /**
     * A camera on the home network registers under the panel it learned (CameraApStub, after its
     * reset): it joins that panel's devices (area 1, the next free zone), online, or takes the
     * new name when it is there already. A panel unknown here gets nothing.
     */
    public synchronized void registerCamera(String panelMac, JSONObject camera) throws Exception {
        JSONObject panel = panels.get(panelMac.toUpperCase(Locale.ROOT));
        if (panel == null) return;
        JSONObject known = HaRoutes.find(panel.getJSONArray("devices"), "device_id", camera.getString("device_id"));
        if (known != null) { known.put("name", camera.getString("name")); return; }
        camera.put("type", "device_type.ipcam").put("type_no", "51").put("area", "1").put("no", String.valueOf(LearningRoutes.freeZone(panel)))
                .put("online", "1").put("alarm_media_type", "0").put("alarm_image_count", "");
        panel.getJSONArray("devices").put(completeDevice(panel, camera));
    }

    /** Current state of a user (favorite, panels, geofencing ...), for assertions. */
    public synchronized JSONObject user(String account) { return users.get(account); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        PortalServerStub stub = args.length > 1 ? new PortalServerStub(Paths.get(args[1])) : new PortalServerStub();
        stub.start(port);
        System.out.println("Portal server stand-in at " + stub.baseUrl() + " (Ctrl-C to stop)");
    }

    // ---------------------------------------------------------------- routes

    private void registerRoutes() {
        // session
        open("POST auth/login", (s, p) -> login(p));
        routes.put("POST auth/logout", (s, p) -> { sessions.remove(s.token); return null; });
        routes.put("GET auth/extend", (s, p) -> null);
        routes.put("GET user/info", (s, p) -> userInfo(s.user));
        // panel list and choice
        routes.put("GET panels/panels", (s, p) -> envelope(panelList(s)).put("token", s.token));
        routes.put("POST panels/panel", (s, p) -> choosePanel(s, p));
        routes.put("POST panels/favorite", (s, p) -> setFavorite(s, p));
        routes.put("PUT panels/panel_names", (s, p) -> rename(s, p));
        routes.put("DELETE panels/panels", (s, p) -> deletePanels(s, p));
        routes.put("GET panel/provision/v2", (s, p) -> provision(s));
        // panel state
        routes.put("GET panel/status", (s, p) -> current(s).getJSONObject("status"));
        routes.put("GET panel/online", (s, p) -> current(s).getString("online"));
        routes.put("GET panel/ready", (s, p) -> new JSONObject().put("ready", current(s).getString("ready")));
        routes.put("GET panel/info", (s, p) -> panelInfo(s, current(s)));
        routes.put("GET panel/group", (s, p) -> new JSONObject().put("gatewayList", panelList(s).getJSONArray("panel")));
        routes.put("GET panel/mode", (s, p) -> modes(current(s)));
        routes.put("POST panel/mode", (s, p) -> setMode(current(s), p));
        routes.put("GET panel/area", (s, p) -> areas(current(s)));
        routes.put("GET panel/devices", (s, p) -> current(s).getJSONArray("devices"));
        routes.put("GET panel/fault", (s, p) -> faults(current(s)));
        // account settings
        routes.put("GET voucher/level", (s, p) -> new JSONObject().put("level", s.user.getString("voucher_level")));
        routes.put("GET geofencing", (s, p) -> s.user.getJSONObject("geofencing"));
        routes.put("POST geofencing", (s, p) -> setGeofencing(s, p));
        // events
        routes.put("GET event/unread", (s, p) -> current(s).getString("unread_events"));
        routes.put("POST event/read_all", (s, p) -> { TabsRoutes.markAllRead(current(s)); return null; });
        // translations: none are offered, so the app keeps its own strings
        open("GET static/translation", (s, p) -> { throw new Fail(200, "016", "No translation file is available"); });
        DrawerRoutes.register(this);
        ScenesRoutes.register(this);
        HaRoutes.register(this);
        ArRoutes.register(this);
        CamRoutes.register(this);
        WidgetRoutes.register(this);
        HealthcareRoutes.register(this);
        BrpdRoutes.register(this);
        TabsRoutes.register(this);
        InstallerRoutes.register(this);
        RegisterRoutes.register(this);
        LearningRoutes.register(this);
    }

    /** Hook for the area route files: a route answering from the session's current panel and the request. */
    interface PanelRoute { Object handle(JSONObject panel, JSONObject params) throws Exception; }

    void panelRoute(String key, PanelRoute r) { routes.put(key, (s, p) -> r.handle(current(s), p)); }

    /** For a PanelRoute to throw: answers {"result":false, code, message} with that HTTP status. */
    static Exception fail(int status, String code, String message) { return new Fail(status, code, message); }

    /** For area route files: an HTTP 200 failure envelope with this code. */
    static Exception failure200(String code, String message) { return new Fail(200, code, message); }

    /** A route of an area file: the session's user and chosen panel (both null on an open route), and the request. */
    interface AreaRoute { Object handle(JSONObject user, JSONObject panel, JSONObject params) throws Exception; }

    void areaRoute(String key, boolean open, AreaRoute r) {
        routes.put((open ? "OPEN " : "") + key, (s, p) -> {
            Object answer = s == null ? r.handle(null, null, p) : r.handle(s.user, s.mac == null ? null : panels.get(s.mac), p);
            return open && !(answer instanceof JSONObject && ((JSONObject) answer).has("result")) ? envelope(answer) : answer;
        });
    }

    /** The failure an area route throws: HTTP 200, {"result":false,"code":code,"message":message}. */
    static Exception areaFailure(String code, String message) { return new Fail(200, code, message); }

    /** Hook for the area route files: a plain (non-JSON) answer at this path under base_url, e.g. a file. */
    void file(String path, HttpHandler h) { files.put(PREFIX + path, h); }

    /** A route that needs no token. */
    private void open(String key, Handler h) { routes.put("OPEN " + key, h); }

    /**
     * Hook for the area route files (XxxRoutes.register): adds a route, "METHOD path"; with
     * needsToken false it is answered without a session (s == null) and must return the whole envelope.
     */
    void route(String key, boolean needsToken, Handler h) { if (needsToken) routes.put(key, h); else open(key, h); }

    private JSONObject login(JSONObject p) throws Exception {
        String account = p.optString("account");
        JSONObject user = users.get(account);
        if (user == null) throw new Fail(200, "010", "User ID does not exist");
        // A flavor that hashes passwords sends pw_encrypted "hashed" and the MD5 (hex) of it.
        String stored = user.getString("password");
        boolean right = ("hashed".equals(p.optString("pw_encrypted")) ? md5Hex(stored) : stored).equals(p.optString("password"));
        if (!right) user.put("failed_logins", user.optInt("failed_logins") + 1);
        // From the MAX_FAILED_LOGINS-th failure on, the account answers 018 until its captcha is solved (RegisterRoutes).
        if (user.optInt("failed_logins") >= MAX_FAILED_LOGINS) throw new Fail(200, "018", "Login failed too many times");
        if (!right) throw new Fail(200, "011", "Wrong user ID or password");
        JSONArray own = user.getJSONArray("panels");
        if (own.length() == 0) throw new Fail(200, "015", "No panel is linked to this account");
        String favorite = user.optString("favorite");
        String mac = panels.containsKey(favorite) ? favorite : own.getString(0);
        String token = newToken(new Session(user, mac));
        JSONObject data = sessionData(user, panels.get(mac), token)
                .put("translationVersion", user.optString("translation_version", "0"))
                .put("num_of_panels", String.valueOf(own.length()))
                .put("max_panels_allowed", "6")
                .put("favorite", panels.containsKey(favorite) ? "1" : "0")
                .put("automation_scene_link", baseUrl() + "automation/scene")
                .put("automation_rule_link", baseUrl() + "automation/rule");
        return envelope(data).put("token", token).put("access_token", token);
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The login-like answer of AUTH_LOGIN and PANELS_PANEL_POST. */
    private JSONObject sessionData(JSONObject user, JSONObject panel, String token) throws JSONException {
        return new JSONObject()
                .put("id", user.getString("account"))
                .put("user_id", user.getString("user_id"))
                .put("master", panel.getString("master"))
                .put("mac", panel.getString("mac"))
                .put("xml_version", panel.getString("xml_version"))
                .put("fw_version", panel.getString("fw_version"))
                .put("type", panel.getString("type"))
                .put("ws_topic", topic(panel))
                .put("temperature_format", panel.optString("temperature_format", "C"))
                .putOpt("level", panel.opt("level"))
                .put("geo_fencing", "1")
                .putOpt("geo_fencing_info", panel.optJSONObject("geo_fencing_info"));
    }

    private JSONObject userInfo(JSONObject user) throws JSONException {
        return new JSONObject()
                .put("id", user.getString("account"))
                .put("dealer_id", user.getString("dealer_id"))
                .put("mail_address", user.getString("mail_address"))
                .put("mobile_phone", user.getString("mobile_phone"))
                .put("first_name", user.getString("first_name"))
                .put("last_name", user.getString("last_name"))
                .put("date_format", user.getInt("date_format"))
                .put("avatar", baseUrl() + "static/avatar/" + user.getString("account") + ".png");
    }

    private JSONObject panelList(Session s) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray own = s.user.getJSONArray("panels");
        int subscribed = 0;
        for (int i = 0; i < own.length(); i++) {
            JSONObject p = panels.get(own.getString(i));
            if (p == null) continue;
            if ("1".equals(p.optString("is_subscribed"))) subscribed++;
            list.put(new JSONObject()
                    .put("mac", p.getString("mac")).put("name", p.getString("name"))
                    .put("xml_version", p.getString("xml_version")).put("master", p.getString("master"))
                    .put("favorite", p.getString("mac").equals(s.user.optString("favorite")) ? "1" : "0")
                    .put("type", p.getString("type")).put("is_subscribed", p.getString("is_subscribed")));
        }
        return new JSONObject().put("panel", list).put("max_panels_allowed", "6")
                .put("subscribed_count", String.valueOf(subscribed));
    }

    private JSONObject choosePanel(Session s, JSONObject p) throws Exception {
        String mac = p.optString("mac");
        ownedPanel(s, mac);
        // The account token stays valid beside the new panel token.
        String token = newToken(new Session(s.user, mac));
        return envelope(sessionData(s.user, panels.get(mac), token)).put("token", token);
    }

    private Object setFavorite(Session s, JSONObject p) throws Exception {
        String mac = p.optString("mac");
        ownedPanel(s, mac);
        if ("1".equals(p.optString("value"))) s.user.put("favorite", mac);
        else if (mac.equals(s.user.optString("favorite"))) s.user.put("favorite", "");
        return null;
    }

    /** Body {"<mac>": "<new name>", ...}. */
    private Object rename(Session s, JSONObject p) throws Exception {
        if (p.length() == 0) throw new Fail(200, "015", "No panel given");
        for (Iterator<String> k = p.keys(); k.hasNext(); ) {
            String mac = k.next();
            String name = p.getString(mac).trim();
            if (name.isEmpty()) throw new Fail(200, "050", "The panel name is empty");
            ownedPanel(s, mac).put("name", name);
        }
        return null;
    }

    /** Body {"mac": [<mac>, ...]}: unlinks the panels from this account. */
    private JSONObject deletePanels(Session s, JSONObject p) throws Exception {
        Object macs = p.opt("mac");
        JSONArray list = macs instanceof JSONArray ? (JSONArray) macs : new JSONArray().put(String.valueOf(macs));
        for (int i = 0; i < list.length(); i++) ownedPanel(s, list.getString(i));
        JSONArray own = s.user.getJSONArray("panels");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < own.length(); i++) {
            boolean removed = false;
            for (int j = 0; j < list.length(); j++) removed |= own.getString(i).equals(list.getString(j));
            if (!removed) kept.put(own.getString(i));
            else if (own.getString(i).equals(s.user.optString("favorite"))) s.user.put("favorite", "");
        }
        s.user.put("panels", kept);
        return envelope(null).put("result_code", 10000);
    }

    private JSONObject provision(Session s) throws Exception {
        JSONObject panel = current(s);
        // A panel may carry its own provision (e.g. a plan with the camera tab).
        JSONObject prov = panel.has("provision") ? panel.getJSONObject("provision") : seed.getJSONObject("provision");
        return new JSONObject(prov.toString());
    }

    private JSONObject panelInfo(Session s, JSONObject panel) throws JSONException {
        return new JSONObject().put("name", panel.getString("name")).put("mac", panel.getString("mac"))
                .put("fw_version", panel.getString("fw_version")).put("xml_version", panel.getString("xml_version"))
                .put("type", panel.getString("type"))
                .put("favorite", panel.getString("mac").equals(s.user.optString("favorite")) ? "1" : "0");
    }

    private JSONArray modes(JSONObject panel) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray areas = panel.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = areas.getJSONObject(i);
            out.put(new JSONObject().put("area", a.getString("area")).put("mode", a.getString("mode"))
                    .put("burglar", false));
        }
        return out;
    }

    /**
     * Body {area, mode, pincode, format[, bypass]}; the next PANEL_MODE read reports the new mode.
     * Refusals come as HTTP 400. Arming (away or home) an area with open door contacts or device
     * faults is refused with code "996", panelCode "29" and the faults in data, unless bypass is
     * "1" (the one-time bypass).
     */
    private Object setMode(JSONObject panel, JSONObject p) throws Exception {
        String mode = p.optString("mode");
        if (!mode.equals("arm") && !mode.equals("disarm") && !mode.matches("home(_[1-3])*"))
            throw new Fail(400, "995", "Unknown mode " + mode);
        if (!panel.getString("pincode").equals(p.optString("pincode")))
            throw new Fail(400, "992", "Wrong PIN code");
        String area = p.optString("area");
        JSONObject target = areaOf(panel, area);
        if (!mode.equals("disarm") && !"1".equals(p.optString("bypass"))) {
            JSONArray faults = areaFaults(panel, area);
            if (faults.length() > 0) {
                Fail f = new Fail(400, "996", "Mode change failed: " + join(faults, "; "));
                f.extra = new JSONObject().put("panelCode", "29").put("data", faults);
                throw f;
            }
        }
        target.put("mode", mode);
        socket.push(topic(panel), "MODE_CHANGE");
        return null;
    }

    /** The real-time push topic of a panel (ws_topic of the login answer). */
    private static String topic(JSONObject panel) throws JSONException {
        return "panel/" + panel.getString("mac").replace(":", "");
    }

    /**
     * Each open door contact and each device fault of the area, as the bypass screen reads them:
     * {fault, area, zone, device_id, name, type, type_no}.
     */
    private static JSONArray areaFaults(JSONObject panel, String area) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray devices = panel.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (!area.equals(d.getString("area"))) continue;
            JSONArray open = d.getJSONArray("status_open");
            if (open.length() > 0 && "device_status.dc_open".equals(open.getString(0))) out.put(fault(d, "open"));
            JSONArray f = d.getJSONArray("status_fault");
            for (int j = 0; j < f.length(); j++) out.put(fault(d, f.getString(j)));
        }
        return out;
    }

    private static JSONObject fault(JSONObject d, String fault) throws JSONException {
        JSONObject o = new JSONObject().put("fault", fault).put("zone", d.getString("no"));
        for (String k : new String[] {"area", "device_id", "name", "type", "type_no"}) o.put(k, d.getString(k));
        return o;
    }

    /** "name: fault" of each fault, joined by sep. */
    private static String join(JSONArray a, String sep) throws JSONException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            b.append(i > 0 ? sep : "").append(a.getJSONObject(i).getString("name")).append(": ").append(a.getJSONObject(i).getString("fault"));
        }
        return b.toString();
    }

    private JSONArray areas(JSONObject panel) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray areas = panel.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = new JSONObject(areas.getJSONObject(i).toString());
            a.remove("mode");
            out.put(a);
        }
        return out;
    }

    /** Fault groups of the home dashboard, computed from the panel status and its devices. */
    private JSONObject faults(JSONObject panel) throws JSONException {
        JSONArray panelFaults = new JSONArray();
        JSONObject st = panel.getJSONObject("status");
        for (String k : new String[] {"acfail", "battery", "tamper"}) if ("1".equals(st.optString(k))) panelFaults.put(k);
        JSONArray deviceFaults = new JSONArray();
        JSONArray open = new JSONArray();
        JSONArray devices = panel.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            JSONArray f = d.getJSONArray("status_fault");
            for (int j = 0; j < f.length(); j++) deviceFaults.put(d.getString("name") + ": " + f.getString(j));
            JSONArray so = d.getJSONArray("status_open");
            if (so.length() > 0 && "device_status.dc_open".equals(so.getString(0))) open.put(d.getString("name"));
        }
        return new JSONObject()
                .put("panel", faultGroup(panelFaults, 1))
                .put("device", faultGroup(deviceFaults, devices.length()))
                .put("dc", faultGroup(open, devices.length()));
    }

    private static JSONObject faultGroup(JSONArray detail, int total) throws JSONException {
        return new JSONObject().put("fault_quantity", String.valueOf(detail.length()))
                .put("total", String.valueOf(total)).put("detail", detail);
    }

    /** Body with any of entering_enable, entering_scenes, exiting_enable, exiting_scenes, exiting_arm_alert. */
    private Object setGeofencing(Session s, JSONObject p) throws JSONException {
        JSONObject g = s.user.getJSONObject("geofencing");
        for (String k : new String[] {"entering_enable", "entering_scenes", "exiting_enable", "exiting_scenes", "exiting_arm_alert"}) {
            if (p.has(k)) g.put(k, p.get(k));
        }
        return g;
    }

    // ---------------------------------------------------------------- helpers

    JSONObject current(Session s) throws Fail {
        JSONObject p = s.mac == null ? null : panels.get(s.mac);
        if (p == null || !owns(s.user, s.mac)) throw new Fail(200, "015", "No panel is selected");
        return p;
    }

    private JSONObject ownedPanel(Session s, String mac) throws Fail {
        if (!panels.containsKey(mac) || !owns(s.user, mac)) throw new Fail(200, "015", "Panel " + mac + " is not linked to this account");
        return panels.get(mac);
    }

    private static boolean owns(JSONObject user, String mac) {
        JSONArray own = user.optJSONArray("panels");
        for (int i = 0; own != null && i < own.length(); i++) if (mac.equals(own.optString(i))) return true;
        return false;
    }

    private static JSONObject areaOf(JSONObject panel, String area) throws JSONException {
        JSONArray areas = panel.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) if (areas.getJSONObject(i).getString("area").equals(area)) return areas.getJSONObject(i);
        throw new JSONException("no area " + area);
    }

    String newToken(Session s) {
        String token = String.format("stub-%04d-%08x", tokenCounter.incrementAndGet(), (int) (Math.random() * Integer.MAX_VALUE));
        s.token = token;
        sessions.put(token, s);
        return token;
    }

    private static JSONObject envelope(Object data) throws JSONException {
        JSONObject o = new JSONObject().put("result", true).put("code", "000").put("message", "OK");
        if (data != null) o.put("data", data);
        return o;
    }

    private static JSONObject failure(String code, String message) throws JSONException {
        return new JSONObject().put("result", false).put("code", code).put("message", message);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            synchronized (this) {
                String path = ex.getRequestURI().getPath();
                String method = ex.getRequestMethod();
                String cmd = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
                String key = method + " " + cmd;
                requestLog.add(key);
                JSONObject params = params(ex);
                try {
                    Handler open = routes.get("OPEN " + key);
                    Handler h = routes.get(key);
                    if (open != null) {
                        // An open route also sees the session of a token that comes with it.
                        answer = (JSONObject) open.handle(sessions.get(ex.getRequestHeaders().getFirst("token")), params);
                    } else if (h == null) {
                        throw new Fail(404, "404", "Unknown command " + key);
                    } else {
                        Session s = sessions.get(ex.getRequestHeaders().getFirst("token"));
                        if (s == null) throw new Fail(expiredStatus, "999", "Token expired, please log in again");
                        Object r = h.handle(s, params);
                        answer = r instanceof JSONObject && ((JSONObject) r).has("result") ? (JSONObject) r : envelope(r);
                    }
                } catch (Fail f) {
                    status = f.status;
                    answer = failure(f.code, f.getMessage());
                    if (f.extra != null) for (Iterator<String> k = f.extra.keys(); k.hasNext(); ) { String x = k.next(); answer.put(x, f.extra.get(x)); }
                }
            }
        } catch (Exception e) {
            status = 500;
            try { answer = failure("500", "Stand-in error: " + e); } catch (JSONException je) { throw new IOException(je); }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Query parameters, then a JSON or form body (POST/PUT, and DELETE with a body). */
    private static JSONObject params(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = new JSONObject();
        addForm(p, ex.getRequestURI().getRawQuery());
        byte[] raw = readAll(ex.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8).trim();
        if (body.isEmpty()) return p;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("x-www-form-urlencoded")) {
            addForm(p, body);
        } else {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> k = json.keys(); k.hasNext(); ) { String key = k.next(); p.put(key, json.get(key)); }
        }
        return p;
    }

    /** Adds the pairs of a form (or query) string to p, decoded. */
    static void addForm(JSONObject p, String form) throws JSONException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.put(k, v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
