package com.garlenex.fourSecure.stub;

// Stand-in for a camera's own Wi-Fi access point in setup mode (string vdp_base_url; on a device
// VDPCommands.VDP_COMMAND_PREFIX), for tests and manual runs only. The camera is not rebuilt: an
// HTTP server on 127.0.0.1 answers the paths of command/VDPCommands.kt from a small state seeded
// from camera-ap.json beside this file (the access point's SSID, the Wi-Fi networks the camera
// sees and their keys):
//   GET  action/wlSiteSurveyList     {"result":1,"aps":[{ssid, auth_mode, encryp_type, signal_level}]}
//   POST action/wirelessTestConnect  form ssid, wpapsk (WPA) or key (WEP): {"result":1} when the
//                                    network is in sight and the key is its key (any on OPEN), else 0
//   POST action/wirelessConnect      the same check; on success the camera is on that network
//   POST action/wirelessPost         the same check; on success the settings are saved
//   POST action/doLearn              form panel_mac, dev_name: 1 once settings are saved and both are
//                                    given (the camera keeps them), else 0
//   GET  action/reset                the camera restarts onto its saved network: 1, or 0 with none;
//                                    having learned a panel, it then registers (its own mac and
//                                    hwver, the learned name) under that panel at the portal
//                                    stand-in it was given (PortalServerStub.registerCamera)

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CameraApStub {
    public static final String DEFAULT_DATA = "stubs/server/camera-ap.json";

    private final JSONObject data;
    /** The portal stand-in that the camera reaches once on the home network, or null. */
    private final PortalServerStub portal;
    /** connected, saved (the wirelessPost form), learned (panel_mac, dev_name), joined (after reset). */
    private JSONObject state = new JSONObject();
    private HttpServer server;

    public CameraApStub() throws IOException, JSONException { this(Paths.get(DEFAULT_DATA), null); }

    public CameraApStub(PortalServerStub portal) throws IOException, JSONException { this(Paths.get(DEFAULT_DATA), portal); }

    public CameraApStub(Path dataFile, PortalServerStub portal) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        this.portal = portal;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/action/", this::serve);
        server.start();
    }

    public void stop() {
        HttpServer s;
        synchronized (this) { s = server; server = null; }
        if (s != null) s.stop(0);
    }

    /** The SSID the camera's access point sends out. */
    public String accessPointSsid() throws JSONException { return data.getString("ssid"); }

    /** What the camera was told so far, for assertions. */
    public synchronized JSONObject state() throws JSONException { return new JSONObject(state.toString()); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18082;
        CameraApStub stub = args.length > 1 ? new CameraApStub(Paths.get(args[1]), null) : new CameraApStub();
        stub.start(port);
        System.out.println("Camera access point stand-in at http://127.0.0.1:" + port + "/ (Ctrl-C to stop)");
    }

    private JSONObject answer(String action, JSONObject p) throws Exception {
        switch (action) {
            case "GET wlSiteSurveyList": {
                JSONArray aps = new JSONArray();
                JSONArray networks = data.getJSONArray("networks");
                for (int i = 0; i < networks.length(); i++) {
                    JSONObject n = new JSONObject(networks.getJSONObject(i).toString());
                    n.remove("key");
                    aps.put(n);
                }
                return result(true).put("aps", aps);
            }
            case "POST wirelessTestConnect": return result(keyFits(p));
            case "POST wirelessConnect": {
                boolean ok = keyFits(p);
                if (ok) state.put("connected", p.getString("ssid"));
                return result(ok);
            }
            case "POST wirelessPost": {
                boolean ok = keyFits(p);
                if (ok) state.put("saved", p);
                return result(ok);
            }
            case "POST doLearn": {
                boolean ok = state.has("saved") && !p.optString("panel_mac").isEmpty() && !p.optString("dev_name").isEmpty();
                if (ok) state.put("learned", new JSONObject().put("panel_mac", p.getString("panel_mac")).put("dev_name", p.getString("dev_name")));
                return result(ok);
            }
            case "GET reset":
                if (state.has("saved")) state.put("joined", state.getJSONObject("saved").getString("ssid"));
                if (state.has("saved") && state.has("learned") && portal != null) {
                    JSONObject learned = state.getJSONObject("learned");
                    portal.registerCamera(learned.getString("panel_mac"), new JSONObject().put("device_id", data.getString("mac"))
                            .put("hwver", data.getString("hwver")).put("name", learned.getString("dev_name")));
                }
                return result(state.has("saved"));
            default:
                return null;
        }
    }

    /** The network is in sight and the form's key is its key: wpapsk for WPA, key for WEP, any for OPEN. */
    private boolean keyFits(JSONObject p) throws JSONException {
        JSONArray networks = data.getJSONArray("networks");
        for (int i = 0; i < networks.length(); i++) {
            JSONObject n = networks.getJSONObject(i);
            if (!n.getString("ssid").equals(p.optString("ssid"))) continue;
            String auth = n.getString("auth_mode");
            if (auth.equals("OPEN")) return true;
            return n.getString("key").equals(p.optString(auth.startsWith("WPA") ? "wpapsk" : "key"));
        }
        return false;
    }

    private static JSONObject result(boolean ok) throws JSONException { return new JSONObject().put("result", ok ? 1 : 0); }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            JSONObject p = new JSONObject();
            PortalServerStub.addForm(p, ex.getRequestURI().getRawQuery());
            PortalServerStub.addForm(p, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/action/".length());
            synchronized (this) { out = answer(action, p); }
            if (out == null) { status = 404; out = result(false); }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
