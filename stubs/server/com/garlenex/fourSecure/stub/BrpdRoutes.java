package com.garlenex.fourSecure.stub;

// Routes of the portal server stand-in for smart alert, the BRPD panic device and push (tests and
// manual runs only), answered from the users' and panels' state of PortalServerStub and from
// brpd.json beside seed.json:
//   GET  panel/smart_alert_setting             -> {smart_alert_enable}
//   POST panel/smart_alert_setting             {smart_alert_enable: "0"|"1"}
//   POST geofencing/status (no token)          {account, password, mac, status: "1" enter | "2" exit}
//   POST register/brpd_voip                    {mac: 12 hex digits} -> {sip_account}
//   POST bpdr/bind_rf                          {rf_id: 10 or 14 characters}
//   POST user/sip_call_list                    {account, password} -> {call_list[], sip_domain}
//   GET  static/brpd_bin                       {dealer_group, dealer_id, mac} -> {url, version}
//   GET  static/<firmware file>                the image that url names (plain bytes)
//   POST event/event (token or credentials)    {cid, device_id, mac, time, ...}
//   POST report/push_token                     {fcm: [token]}
// A change shows in the next read; what a route does not accept gets a failure envelope.

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;

final class BrpdRoutes {
    static final String DATA = "stubs/server/brpd.json";

    private BrpdRoutes() {
    }

    static void register(PortalServerStub s) {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Can't read " + DATA, e);
        }
        // smart alert (auto reminder)
        s.areaRoute("GET panel/smart_alert_setting", false, (user, panel, p) ->
                new JSONObject().put("smart_alert_enable", user.optString("smart_alert_enable", "0")));
        s.areaRoute("POST panel/smart_alert_setting", false, (user, panel, p) -> {
            String v = p.optString("smart_alert_enable");
            if (!v.equals("0") && !v.equals("1")) throw PortalServerStub.areaFailure("004", "smart_alert_enable must be \"0\" or \"1\"");
            user.put("smart_alert_enable", v);
            return null;
        });
        // geofence transitions reported by the phone in the background
        s.areaRoute("POST geofencing/status", true, (user, panel, p) -> {
            JSONObject u = credentialUser(s, p);
            String mac = p.optString("mac");
            if (!owns(u, mac)) throw PortalServerStub.areaFailure("015", "Panel " + mac + " is not linked to this account");
            String status = p.optString("status");
            if (!status.equals("1") && !status.equals("2")) throw PortalServerStub.areaFailure("004", "status must be \"1\" or \"2\"");
            u.getJSONObject("geofencing").put("status", status).put("status_mac", mac);
            return null;
        });
        // BRPD panic device
        s.areaRoute("POST register/brpd_voip", false, (user, panel, p) -> {
            String mac = p.optString("mac");
            if (!mac.matches("[0-9A-Fa-f]{12}")) throw PortalServerStub.areaFailure("004", "mac must be 12 hex digits");
            String sip = "brpd" + mac.toLowerCase();
            devices(user).put(mac.toUpperCase(), new JSONObject().put("sip_account", sip));
            return new JSONObject().put("sip_account", sip);
        });
        s.areaRoute("POST bpdr/bind_rf", false, (user, panel, p) -> {
            String rf = p.optString("rf_id");
            if (rf.length() != 10 && rf.length() != 14) throw PortalServerStub.areaFailure("004", "rf_id must have 10 or 14 characters");
            if (panel == null) throw PortalServerStub.areaFailure("015", "No panel is selected");
            JSONArray bound = panel.optJSONArray("rf_bindings");
            if (bound == null) panel.put("rf_bindings", bound = new JSONArray());
            bound.put(rf);
            return null;
        });
        s.areaRoute("POST user/sip_call_list", false, (user, panel, p) -> {
            if (!user.getString("account").equals(p.optString("account")) || !user.getString("password").equals(p.optString("password")))
                throw PortalServerStub.areaFailure("011", "Wrong user ID or password");
            return new JSONObject().put("call_list", data.getJSONArray("call_list")).put("sip_domain", data.getString("sip_domain"));
        });
        s.areaRoute("GET static/brpd_bin", false, (user, panel, p) -> {
            if (p.optString("mac").isEmpty()) throw PortalServerStub.areaFailure("004", "mac is required");
            JSONObject fw = data.getJSONObject("firmware");
            return new JSONObject().put("version", fw.getString("version")).put("url", s.baseUrl() + "static/" + fw.getString("file"));
        });
        // the firmware file that answer points at (a stand-in image of the size in brpd.json); it is
        // sent only while no one else holds the stand-in, so a test can keep a download running
        byte[] image = new byte[data.optJSONObject("firmware").optInt("size")];
        s.file("static/" + data.optJSONObject("firmware").optString("file"), ex -> {
            synchronized (s) { ex.sendResponseHeaders(200, image.length); }
            try (OutputStream out = ex.getResponseBody()) { out.write(image); }
        });
        // alarm events (the BRPD service reports with the remembered credentials, the home tab's SOS with its token)
        s.areaRoute("POST event/event", true, (user, panel, p) -> {
            JSONObject u = user != null && !p.has("account") ? user : credentialUser(s, p);
            String mac = p.optString("mac");
            if (!owns(u, mac)) throw PortalServerStub.areaFailure("015", "Panel " + mac + " is not linked to this account");
            JSONObject event = new JSONObject().put("cid", p.optString("cid")).put("device_id", p.optString("device_id"))
                    .put("time", p.optString("time")).put("account", u.getString("account"));
            JSONObject target = s.panel(mac);
            JSONArray events = target.optJSONArray("reported_events");
            if (events == null) target.put("reported_events", events = new JSONArray());
            events.put(event);
            return null;
        });
        // push tokens of the account's phones
        s.areaRoute("POST report/push_token", false, (user, panel, p) -> {
            JSONArray fcm = p.optJSONArray("fcm");
            if (fcm == null || fcm.length() == 0) throw PortalServerStub.areaFailure("004", "fcm tokens are required");
            JSONArray tokens = user.optJSONArray("push_tokens");
            if (tokens == null) user.put("push_tokens", tokens = new JSONArray());
            for (int i = 0; i < fcm.length(); i++) tokens.put(fcm.getString(i));
            return null;
        });
    }

    private static JSONObject credentialUser(PortalServerStub s, JSONObject p) throws Exception {
        JSONObject u = s.user(p.optString("account"));
        if (u == null) throw PortalServerStub.areaFailure("010", "User ID does not exist");
        if (!u.getString("password").equals(p.optString("password"))) throw PortalServerStub.areaFailure("011", "Wrong user ID or password");
        return u;
    }

    private static boolean owns(JSONObject user, String mac) {
        JSONArray own = user.optJSONArray("panels");
        for (int i = 0; own != null && i < own.length(); i++) if (mac.equals(own.optString(i))) return true;
        return false;
    }

    private static JSONObject devices(JSONObject user) throws Exception {
        JSONObject d = user.optJSONObject("brpd_devices");
        if (d == null) user.put("brpd_devices", d = new JSONObject());
        return d;
    }
}
