package com.garlenex.fourSecure.stub;

// Stand-in routes of installer mode for PortalServerStub: installer login and info, the
// installer's panel list (add, edit, delete), code login to one of those panels (a session on
// that panel, as a user's panel choice gives), the dashboard and its fault lists, and installer
// forgot-password. Installers come from stubs/server/installer.json; the dashboard counts the
// faults of the installer's panels as PortalServerStub holds them. The list keeps MACs as they
// were added (the app writes them in lower case); look-ups ignore case.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InstallerRoutes {
    static final String DATA = "stubs/server/installer.json";
    /** Dashboard fault keys (PanelFaultType) and the panel status flag each comes from. */
    private static final String[][] PANEL_FAULTS = {
        {"ac_fail", "acfail", "acfail"}, {"tamper", "tamper", "tamper"}, {"battery_missing_dead", "", "batteryMissingDead"},
        {"jamming", "", "jam"}, {"battery_low", "battery", "lowBattery"}};
    /** Device fault keys (DeviceFaultType, also the panel devices' status_fault values) and their list names. */
    private static final String[][] DEVICE_FAULTS = {
        {"supervision_failure", "supervision_error"}, {"tamper_open", "tamper_open"}, {"battery_low", "low_battery"},
        {"control_error", "control_error"}, {"out_of_order", "out_of_order"}, {"ac_fail", "ac_fail"}};

    private InstallerRoutes() {}

    static JSONObject data() {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA, e);
        }
    }

    static void register(PortalServerStub s) {
        try {
            routes(s);
        } catch (JSONException e) {
            throw new IllegalStateException("cannot read " + DATA, e);
        }
    }

    private static void routes(PortalServerStub s) throws JSONException {
        Map<String, JSONObject> installers = new HashMap<>();
        JSONArray list = data().getJSONArray("installers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject in = list.getJSONObject(i);
            JSONArray macs = new JSONArray();
            for (int j = 0; j < in.getJSONArray("panel_list").length(); j++) macs.put(in.getJSONArray("panel_list").getJSONObject(j).getString("mac").toUpperCase(Locale.ROOT));
            installers.put(in.getString("account"), in.put("panels", macs));
        }

        // INSTALLER_LOGIN_POST {id, password, language}: token, data {login_id, installer_batch_config_link}.
        s.route("POST installer/login", false, (se, p) -> {
            JSONObject in = installers.get(p.optString("id"));
            if (in == null || !in.getString("password").equals(p.optString("password")))
                throw PortalServerStub.fail(406, "011", "Wrong installer ID or password");
            String token = s.newToken(new PortalServerStub.Session(in, null));
            JSONObject data = new JSONObject().put("login_id", in.getString("account"))
                    .put("installer_batch_config_link", in.getString("batch_config_link"));
            return new JSONObject().put("result", true).put("code", "000").put("message", "OK").put("data", data).put("token", token);
        });
        // Sign-up: REGISTER_INSTALLER_POST, then the mailed code (installer.json "verify_code";
        // REGISTER_VERIFY_CODE_POST, resend), then DEALER_LIST_GET and INSTALLER_DEALER_POST, which
        // makes the account able to log in.
        JSONObject all = data();
        Map<String, JSONObject> signUps = new HashMap<>();
        s.route("POST register/installer", false, (se, p) -> {
            String id = p.optString("user_id");
            if (id.isEmpty() || p.optString("password").isEmpty()) throw PortalServerStub.fail(406, "009", "User ID and password are required");
            if (installers.containsKey(id) || s.users.containsKey(id)) throw PortalServerStub.fail(409, "023", "The user ID is already taken");
            if (!p.optString("password").equals(p.optString("confirm_password"))) throw PortalServerStub.fail(405, "021", "The passwords differ");
            signUps.put(id, new JSONObject(p.toString()).put("verified", false));
            return ok(new JSONObject().put("user_id", id).put("email", p.optString("email")));
        });
        s.route("POST register/resend_verify_code", false, (se, p) -> { signUp(signUps, p, false); return ok(null); });
        s.route("POST register/verify_code", false, (se, p) -> {
            JSONObject up = signUp(signUps, p, false);
            if (!all.getString("verify_code").equals(p.optString("code"))) throw PortalServerStub.fail(403, "020", "Wrong verification code");
            up.put("verified", true);
            return ok(null);
        });
        s.route("GET dealer_list", false, (se, p) -> { signUp(signUps, p, true); return ok(all.getJSONArray("dealers")); });
        s.route("POST installer/dealer", false, (se, p) -> {
            JSONObject up = signUp(signUps, p, true);
            JSONObject in = new JSONObject(list.getJSONObject(0).toString()).put("account", up.getString("user_id"))
                    .put("password", up.getString("password")).put("user_id", String.valueOf(3000 + installers.size() + 1))
                    .put("name", up.optString("name")).put("email", up.optString("email")).put("mail_address", up.optString("email"))
                    .put("phone", up.optString("phone_number")).put("mobile_phone", up.optString("phone_number"))
                    .put("dealer_id", p.optString("dealer_id")).put("codes", new JSONObject())
                    .put("panel_list", new JSONArray()).put("panels", new JSONArray());
            installers.put(in.getString("account"), in);
            signUps.remove(in.getString("account"));
            return ok(null);
        });
        s.route("GET installer/forgot/v2", false, (se, p) -> {
            JSONObject in = installers.get(p.optString("id"));
            if (in == null) throw PortalServerStub.fail(404, "010", "Installer ID does not exist");
            in.put("reset_mails", in.optInt("reset_mails") + 1);
            return new JSONObject().put("result", true).put("code", "000").put("message", "OK");
        });
        s.route("GET installer/info", true, (se, p) -> new JSONObject().put("user_id", se.user.getString("account"))
                .put("name", se.user.getString("name")).put("email", se.user.getString("email"))
                .put("phone", se.user.getString("phone")).put("avatar", s.baseUrl() + "static/avatar/" + se.user.getString("account") + ".png"));
        s.route("GET installer/panel", true, (se, p) -> {
            JSONArray out = new JSONArray();
            JSONArray own = installer(se).getJSONArray("panel_list");
            for (int i = 0; i < own.length(); i++) {
                out.put(new JSONObject(own.getJSONObject(i).toString()).put("installer_id", se.user.getString("user_id"))
                        .put("dealer_id", se.user.getString("dealer_id")));
            }
            return out;
        });
        // INSTALLER_PANEL_POST {mac, name, address, zipcode, city, state, country_code, mobile_phone}
        s.route("POST installer/panel", true, (se, p) -> {
            JSONObject in = installer(se);
            String mac = p.optString("mac").toUpperCase(Locale.ROOT);
            if (s.panel(mac) == null) throw PortalServerStub.fail(200, "004", "Panel " + mac + " is offline");
            if (record(in, "mac", mac) != null) throw PortalServerStub.fail(200, "024", "The panel is already in the list");
            int next = 1;
            JSONArray own = in.getJSONArray("panel_list");
            for (int i = 0; i < own.length(); i++) next = Math.max(next, own.getJSONObject(i).getInt("id") + 1);
            own.put(fields(new JSONObject().put("id", String.valueOf(next)).put("mac", p.optString("mac")), p));
            in.getJSONArray("panels").put(mac);
            return null;
        });
        // INSTALLER_PANEL_PUT {no, name, address, ...}
        s.route("PUT installer/panel", true, (se, p) -> {
            JSONObject r = record(installer(se), "id", p.optString("no"));
            if (r == null) throw PortalServerStub.fail(200, "024", "No such panel in the list");
            fields(r, p);
            return null;
        });
        // INSTALLER_PANEL_DELETE {mac} (DELETE with a JSON body)
        s.route("DELETE installer/panel", true, (se, p) -> {
            JSONObject in = installer(se);
            String mac = p.optString("mac").toUpperCase(Locale.ROOT);
            if (record(in, "mac", mac) == null) throw PortalServerStub.fail(200, "024", "No such panel in the list");
            in.put("panel_list", without(in.getJSONArray("panel_list"), mac, true));
            in.put("panels", without(in.getJSONArray("panels"), mac, false));
            return null;
        });
        // INSTALLER_ACCESS_POST {mac, code}: a session on that panel; a wrong code is HTTP 403.
        s.route("POST installer/access", true, (se, p) -> {
            JSONObject in = installer(se);
            String mac = p.optString("mac").toUpperCase(Locale.ROOT);
            JSONObject panel = s.panel(mac);
            if (record(in, "mac", mac) == null || panel == null) throw PortalServerStub.fail(404, "015", "No such panel");
            if (!p.optString("code").equals(in.getJSONObject("codes").optString(mac, null)))
                throw PortalServerStub.fail(403, "020", "Wrong installer code");
            String token = s.newToken(new PortalServerStub.Session(in, mac));
            JSONObject data = new JSONObject().put("xml_version", panel.getString("xml_version"))
                    .put("fw_version", panel.getString("fw_version")).put("type", panel.getString("type"))
                    .put("temperature_format", "C").put("ws_topic", "panel/" + mac.replace(":", ""))
                    .put("setting_link", "");
            return new JSONObject().put("result", true).put("code", "000").put("message", "OK").put("data", data).put("token", token);
        });
        s.route("GET installer/dashboard", true, (se, p) -> dashboard(s, installer(se)));
        s.route("GET installer/dashboard/device_fault", true, (se, p) -> {
            JSONArray out = new JSONArray();
            for (JSONObject panel : panels(s, installer(se))) {
                JSONArray devices = panel.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject d = devices.getJSONObject(i);
                    JSONArray status = new JSONArray();
                    for (String[] f : DEVICE_FAULTS) if (has(d.getJSONArray("status_fault"), f[0])) status.put("device_status." + f[1]);
                    if (status.length() == 0) continue;
                    out.put(new JSONObject().put("status_fault", status).put("mac", panel.getString("mac"))
                            .put("panel_name", panel.getString("name")).put("area", d.getString("area"))
                            .put("zone", d.optString("zone")).put("name", d.getString("name")).put("type", d.optString("type")));
                }
            }
            return out;
        });
        s.route("GET installer/dashboard/panel_fault", true, (se, p) -> {
            JSONArray out = new JSONArray();
            for (JSONObject panel : panels(s, installer(se))) {
                JSONObject status = new JSONObject();
                for (String[] f : PANEL_FAULTS) if (!f[1].isEmpty() && "1".equals(panel.getJSONObject("status").optString(f[1]))) status.put(f[2], "1");
                if (status.length() > 0) out.put(new JSONObject().put("status_fault", status).put("mac", panel.getString("mac")).put("name", panel.getString("name")));
            }
            return out;
        });
    }

    /** A pending sign-up by user_id (and, once verified, the mailed code); else HTTP 404/010. */
    private static JSONObject signUp(Map<String, JSONObject> signUps, JSONObject p, boolean verified) throws Exception {
        JSONObject up = signUps.get(p.optString("user_id"));
        if (up == null || (verified && !up.getBoolean("verified"))) throw PortalServerStub.fail(404, "010", "No such sign-up");
        return up;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("result", true).put("code", "000").put("message", "OK").putOpt("data", data);
    }

    /** The installer of a session; a user's session is refused. */
    private static JSONObject installer(PortalServerStub.Session se) throws Exception {
        if (!se.user.has("panel_list")) throw PortalServerStub.fail(403, "007", "Not an installer");
        return se.user;
    }

    private static JSONObject record(JSONObject in, String key, String value) throws JSONException {
        JSONArray own = in.getJSONArray("panel_list");
        for (int i = 0; i < own.length(); i++) if (own.getJSONObject(i).getString(key).equalsIgnoreCase(value)) return own.getJSONObject(i);
        return null;
    }

    private static JSONObject fields(JSONObject r, JSONObject p) throws JSONException {
        for (String k : new String[] {"name", "address", "zipcode", "city", "state", "country_code", "mobile_phone"}) r.put(k, p.optString(k));
        return r;
    }

    private static JSONArray without(JSONArray a, String mac, boolean records) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            String m = records ? a.getJSONObject(i).getString("mac") : a.getString(i);
            if (!m.equalsIgnoreCase(mac)) out.put(a.get(i));
        }
        return out;
    }

    private static java.util.List<JSONObject> panels(PortalServerStub s, JSONObject in) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray macs = in.getJSONArray("panels");
        for (int i = 0; i < macs.length(); i++) if (s.panel(macs.getString(i)) != null) out.add(s.panel(macs.getString(i)));
        return out;
    }

    private static boolean has(JSONArray a, String v) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (v.equals(a.getString(i))) return true;
        return false;
    }

    /** {panel_connectivity {online, offline}, panel_faults {key: count}, device_faults {key: count}}. */
    private static JSONObject dashboard(PortalServerStub s, JSONObject in) throws JSONException {
        int online = 0, offline = 0;
        JSONObject panelFaults = new JSONObject(), deviceFaults = new JSONObject();
        for (String[] f : PANEL_FAULTS) panelFaults.put(f[0], 0);
        for (String[] f : DEVICE_FAULTS) deviceFaults.put(f[0], 0);
        for (JSONObject panel : panels(s, in)) {
            if ("online".equals(panel.optString("online"))) online++; else offline++;
            for (String[] f : PANEL_FAULTS)
                if (!f[1].isEmpty() && "1".equals(panel.getJSONObject("status").optString(f[1]))) panelFaults.put(f[0], panelFaults.getInt(f[0]) + 1);
            JSONArray devices = panel.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++)
                for (String[] f : DEVICE_FAULTS)
                    if (has(devices.getJSONObject(i).getJSONArray("status_fault"), f[0])) deviceFaults.put(f[0], deviceFaults.getInt(f[0]) + 1);
        }
        return new JSONObject().put("panel_connectivity", new JSONObject().put("online", online).put("offline", offline))
                .put("panel_faults", panelFaults).put("device_faults", deviceFaults);
    }
}
