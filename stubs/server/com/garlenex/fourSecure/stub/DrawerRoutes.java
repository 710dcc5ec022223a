/*
 * Builds one DrawerRoutes per PortalServerStub when the routes are registered, reading
 * drawer_seed.json once; if it cannot be read, register throws IllegalStateException. Each handler
 * reads and changes the user and panel JSON objects that PortalServerStub holds (its users map and
 * current(session)) in place, so a change shows in the next read. Rejected input is thrown as
 * PortalServerStub.Fail, carrying an HTTP status (200, or 409 for an existing id) and a code such
 * as "050" for a missing or bad field. deleteUsers and clearPinCodes check every listed id or slot
 * before changing any, so one bad entry leaves all of them as they were.
 */
package com.garlenex.fourSecure.stub;

// Stand-in routes of the portal server for the drawer's settings screens (user info, password,
// phone, time zone and address, panel accounts, notification and report settings, push tokens,
// master-code check, About, SCAIP, device settings, panel and device names, PIN codes). Answers come
// from the users and panels of PortalServerStub; each user's drawer settings (each panel's PIN codes)
// are copied on first use from drawer_seed.json into the user's JSON under "drawer" (the panel's
// under "pin_codes"), so PortalServerStub.reset() restores them.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DrawerRoutes {

    private static final String SEED = "stubs/server/drawer_seed.json";

    private final PortalServerStub stub;
    private final JSONObject seed;

    private DrawerRoutes(PortalServerStub stub) throws Exception {
        this.stub = stub;
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
    }

    static void register(PortalServerStub s) {
        DrawerRoutes d;
        try { d = new DrawerRoutes(s); } catch (Exception e) { throw new IllegalStateException("cannot read " + SEED, e); }
        // account
        s.route("POST user/info", true, (se, p) -> d.setUserInfo(se, p));
        s.route("POST user/password", true, (se, p) -> d.setPassword(se, p));
        s.route("POST user/timezone", true, (se, p) -> { d.drawer(se.user).put("timezone", p.optString("timezone")); return null; });
        s.route("GET panel/account", true, (se, p) -> d.accounts(se));
        s.route("GET panel/account_list", true, (se, p) -> new JSONObject().put("accountListMaxLimit", "5").put("users", d.accounts(se)));
        s.route("POST register/user", true, (se, p) -> d.addUser(se, p));
        s.route("POST register/link_user", true, (se, p) -> d.linkUser(se, p));
        s.route("PUT register/user", true, (se, p) -> d.editUser(se, p));
        s.route("DELETE register/user", true, (se, p) -> d.deleteUsers(se, p));
        s.route("POST auth/change_role", true, (se, p) -> d.changeRole(se, p));
        // notifications
        s.route("GET user/report_settings", true, (se, p) -> d.reportSettings(se.user));
        s.route("POST user/pushed", true, (se, p) -> d.setPushed(se.user, p));
        s.route("GET user/mail_report", true, (se, p) -> d.drawer(se.user).getJSONArray("extra_mails"));
        s.route("POST user/mail_report", true, (se, p) -> d.setMailReport(se.user, p));
        s.route("POST user/sms_report", true, (se, p) -> d.setSmsReport(se.user, p));
        s.route("GET report/push_token", true, (se, p) -> d.pushTokens(se.user));
        s.route("DELETE report/push_token", true, (se, p) -> d.deletePushTokens(se.user, p));
        // About, reporting
        s.route("GET static/about", true, (se, p) -> d.seed.getString("about"));
        s.route("GET register/scaip_account", true, (se, p) -> d.drawer(se.user).getJSONObject("scaip"));
        s.route("POST register/scaip", true, (se, p) -> d.setScaip(se.user, p));
        // panel and devices
        s.route("PUT panel/info", true, (se, p) -> d.setPanelName(se, p));
        s.route("POST panel/device_set", true, (se, p) -> d.setDevice(se, p));
        s.route("PUT panel/device", true, (se, p) -> null);
        s.route("GET panel/devices_name", true, (se, p) -> { d.device(se, p.optString("device_sid")).put("name", d.required(p, "name")); return null; });
        s.route("POST panel/area_name", true, (se, p) -> d.setAreaNames(se, p));
        // the panel's PIN codes
        s.route("GET panel/pin_code", true, (se, p) -> d.pinCodes(se));
        s.route("POST panel/pin_code", true, (se, p) -> d.setPinCode(se, p, true));
        s.route("PUT panel/pin_code", true, (se, p) -> d.setPinCode(se, p, false));
        s.route("DELETE panel/pin_code", true, (se, p) -> d.clearPinCodes(se, p));
    }

    /** The user's drawer settings, copied from the defaults on first use. */
    private JSONObject drawer(JSONObject user) throws JSONException {
        if (!user.has("drawer")) user.put("drawer", new JSONObject(seed.getJSONObject("defaults").toString()));
        return user.getJSONObject("drawer");
    }

    private String required(JSONObject p, String key) throws PortalServerStub.Fail {
        String v = p.optString(key).trim();
        if (v.isEmpty()) throw new PortalServerStub.Fail(200, "050", key + " is required");
        return v;
    }

    // ------------------------------------------------------------------ account

    /** Body with any of mail, date_format, country_code + phone, address, address2, city, state, zipcode. */
    private Object setUserInfo(PortalServerStub.Session s, JSONObject p) throws Exception {
        JSONObject u = s.user;
        if (p.has("mail")) u.put("mail_address", required(p, "mail"));
        if (p.has("date_format")) u.put("date_format", Integer.parseInt(p.getString("date_format")));
        if (p.has("phone")) u.put("mobile_phone", p.optString("country_code") + "-" + required(p, "phone"));
        for (String k : new String[] {"address", "address2", "city", "state", "zipcode"}) {
            if (p.has(k)) drawer(u).put(k, p.getString(k));
        }
        return null;
    }

    /** Body {passwd, new_passwd, confirm_passwd}: "011" for a wrong current password. */
    private Object setPassword(PortalServerStub.Session s, JSONObject p) throws Exception {
        if (!s.user.getString("password").equals(p.optString("passwd"))) throw new PortalServerStub.Fail(200, "011", "Wrong password");
        String pw = required(p, "new_passwd");
        if (!pw.equals(p.optString("confirm_passwd"))) throw new PortalServerStub.Fail(200, "012", "The new passwords differ");
        s.user.put("password", pw);
        return null;
    }

    /** The accounts linked to the session's panel, the session's own account first. */
    private JSONArray accounts(PortalServerStub.Session s) throws Exception {
        String mac = stub.current(s).getString("mac");
        JSONArray out = new JSONArray().put(account(s.user, stub.current(s).getString("master")));
        for (JSONObject u : stub.users.values()) {
            if (u != s.user && owns(u, mac)) out.put(account(u, "0"));
        }
        return out;
    }

    private JSONObject account(JSONObject u, String master) throws JSONException {
        JSONObject d = drawer(u);
        return new JSONObject().put("id", u.getString("account")).put("user_id", u.getString("user_id"))
                .put("mail_address", u.getString("mail_address")).put("mobile_phone", u.getString("mobile_phone"))
                .put("master", master).put("has_master", "1").put("date_format", u.getInt("date_format"))
                .put("send_email_report", d.getString("send_email_report")).put("timezone", d.getString("timezone"))
                .put("address", d.getString("address")).put("address2", d.getString("address2")).put("city", d.getString("city"))
                .put("state", d.getString("state")).put("zipcode", d.getString("zipcode"));
    }

    /** Body {id, passwd, passwd_confirm, mail}: a new account on the session's panel; "023" when the id exists. */
    private Object addUser(PortalServerStub.Session s, JSONObject p) throws Exception {
        String id = required(p, "id");
        if (stub.users.containsKey(id)) throw new PortalServerStub.Fail(409, "023", "The user ID exists");
        String pw = required(p, "passwd");
        if (p.has("passwd_confirm") && !pw.equals(p.getString("passwd_confirm"))) throw new PortalServerStub.Fail(200, "012", "The passwords differ");
        int next = 1000 + stub.users.size() + 1;
        while (userById(String.valueOf(next)) != null) next++;
        JSONObject u = new JSONObject().put("account", id).put("password", pw).put("user_id", String.valueOf(next))
                .put("dealer_id", s.user.getString("dealer_id")).put("first_name", "").put("last_name", "")
                .put("mail_address", p.optString("mail")).put("mobile_phone", "").put("date_format", 0).put("favorite", "")
                .put("panels", new JSONArray().put(stub.current(s).getString("mac"))).put("voucher_level", "0")
                .put("geofencing", new JSONObject());
        stub.users.put(id, u);
        return null;
    }

    /** Body {id, passwd}: links an existing account to the session's panel; "011" for a wrong password. */
    private Object linkUser(PortalServerStub.Session s, JSONObject p) throws Exception {
        JSONObject u = stub.users.get(p.optString("id"));
        if (u == null || !u.getString("password").equals(p.optString("passwd"))) throw new PortalServerStub.Fail(200, "011", "Wrong user ID or password");
        String mac = stub.current(s).getString("mac");
        if (!owns(u, mac)) u.getJSONArray("panels").put(mac);
        return null;
    }

    /** Body {user_id, send_email_report}: another account's e-mail report level. */
    private Object editUser(PortalServerStub.Session s, JSONObject p) throws Exception {
        JSONObject u = linkedUser(s, p.optString("user_id"));
        if (p.has("send_email_report")) drawer(u).put("send_email_report", p.getString("send_email_report"));
        return null;
    }

    /** Body {user_id: "a, b"}: unlinks those accounts from the session's panel. */
    private Object deleteUsers(PortalServerStub.Session s, JSONObject p) throws Exception {
        String mac = stub.current(s).getString("mac");
        List<JSONObject> gone = new ArrayList<>();
        for (String id : required(p, "user_id").split(",\\s*")) gone.add(linkedUser(s, id));
        for (JSONObject u : gone) {
            JSONArray kept = new JSONArray();
            JSONArray own = u.getJSONArray("panels");
            for (int i = 0; i < own.length(); i++) if (!own.getString(i).equals(mac)) kept.put(own.getString(i));
            u.put("panels", kept);
        }
        return null;
    }

    /** Body {code}: whether it is the panel's master code (the stand-in's panels have one code). */
    private Object changeRole(PortalServerStub.Session s, JSONObject p) throws Exception {
        boolean match = stub.current(s).getString("pincode").equals(p.optString("code"));
        return new JSONObject().put("isMatch", match).put("isMaster", match && "1".equals(stub.current(s).getString("master")));
    }

    private JSONObject linkedUser(PortalServerStub.Session s, String userId) throws Exception {
        JSONObject u = userById(userId);
        if (u == null || !owns(u, stub.current(s).getString("mac"))) throw new PortalServerStub.Fail(200, "010", "No user " + userId + " on this panel");
        return u;
    }

    private JSONObject userById(String userId) throws JSONException {
        for (JSONObject u : stub.users.values()) if (u.getString("user_id").equals(userId)) return u;
        return null;
    }

    private static boolean owns(JSONObject user, String mac) {
        JSONArray own = user.optJSONArray("panels");
        for (int i = 0; own != null && i < own.length(); i++) if (mac.equals(own.optString(i))) return true;
        return false;
    }

    // ------------------------------------------------------------------ notifications

    private JSONObject reportSettings(JSONObject u) throws JSONException {
        JSONObject d = drawer(u);
        return new JSONObject()
                .put("pn_report_settings", new JSONObject().put("send_pn_report", d.getString("send_pn_report"))
                        .put("send_voip_report", d.getString("send_voip_report")))
                .put("sms_report_settings", d.getJSONArray("sms_report_settings"))
                .put("email_report_settings", new JSONArray().put(new JSONObject()
                        .put("mail_address", u.getString("mail_address")).put("send_email_report", d.getString("send_email_report"))));
    }

    /** Body {level} (push) or {voip_level} (VDP calls), each "0", "1", "3" or "4". */
    private Object setPushed(JSONObject u, JSONObject p) throws Exception {
        if (p.has("level")) drawer(u).put("send_pn_report", level(p.getString("level")));
        if (p.has("voip_level")) drawer(u).put("send_voip_report", level(p.getString("voip_level")));
        return null;
    }

    private static String level(String v) throws PortalServerStub.Fail {
        if (!v.matches("[0134]")) throw new PortalServerStub.Fail(200, "050", "Unknown report level " + v);
        return v;
    }

    /**
     * Form {main_level}: the account's own level. JSON {emailReportSettings:[{id, name, mailAddress,
     * sendEmailReport, removed}]}: adds (empty id), edits or ("removed":"1") removes extra addresses.
     */
    private Object setMailReport(JSONObject u, JSONObject p) throws Exception {
        if (p.has("main_level")) drawer(u).put("send_email_report", level(p.getString("main_level")));
        JSONArray changes = p.optJSONArray("emailReportSettings");
        if (changes != null) editList(drawer(u), "extra_mails", changes, "mailAddress", "mail_address", "sendEmailReport", "send_email_report");
        return null;
    }

    /** JSON {smsReportSettings:[{id, name, mobilePhone, sendSmsReport, removed}]}, as for e-mail. */
    private Object setSmsReport(JSONObject u, JSONObject p) throws Exception {
        JSONArray changes = p.optJSONArray("smsReportSettings");
        if (changes == null) throw new PortalServerStub.Fail(200, "050", "smsReportSettings is required");
        editList(drawer(u), "sms_report_settings", changes, "mobilePhone", "mobile_phone", "sendSmsReport", "send_sms_report");
        return null;
    }

    private void editList(JSONObject d, String listKey, JSONArray changes, String valueIn, String valueOut,
                          String levelIn, String levelOut) throws Exception {
        JSONArray list = d.getJSONArray(listKey);
        for (int i = 0; i < changes.length(); i++) {
            JSONObject c = changes.getJSONObject(i);
            String id = c.optString("id");
            int at = -1;
            for (int j = 0; j < list.length(); j++) if (list.getJSONObject(j).getString("id").equals(id)) at = j;
            if ("1".equals(c.optString("removed"))) {
                if (at < 0) throw new PortalServerStub.Fail(200, "050", "No entry " + id);
                list.remove(at);
                continue;
            }
            JSONObject entry = at >= 0 ? list.getJSONObject(at) : new JSONObject().put("id", nextId(list));
            entry.put("name", c.optString("name")).put(valueOut, required(c, valueIn)).put(levelOut, level(c.optString(levelIn)));
            if (at < 0) list.put(entry);
        }
    }

    private static String nextId(JSONArray list) throws JSONException {
        int max = 0;
        for (int j = 0; j < list.length(); j++) max = Math.max(max, Integer.parseInt(list.getJSONObject(j).getString("id")));
        return String.valueOf(max + 1);
    }

    private JSONArray pushTokens(JSONObject u) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray tokens = drawer(u).getJSONArray("push_tokens");
        for (int i = 0; i < tokens.length(); i++) {
            out.put(new JSONObject(tokens.getJSONObject(i).toString())
                    .put("account", u.getString("account")).put("user_id", u.getString("user_id")));
        }
        return out;
    }

    /** Body {apns:[id...], fcm:[id...]}: removes those tokens. */
    private Object deletePushTokens(JSONObject u, JSONObject p) throws Exception {
        JSONArray tokens = drawer(u).getJSONArray("push_tokens");
        for (String type : new String[] {"apns", "fcm"}) {
            JSONArray ids = p.optJSONArray(type);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                for (int j = tokens.length() - 1; j >= 0; j--) {
                    JSONObject t = tokens.getJSONObject(j);
                    if (t.getString("type").equals(type) && t.getString("id").equals(ids.getString(i))) tokens.remove(j);
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ reporting, panel

    /** Body {scaip_no, default_phone_number, server_ip, server_port}. */
    private Object setScaip(JSONObject u, JSONObject p) throws Exception {
        JSONObject scaip = drawer(u).getJSONObject("scaip");
        for (String k : new String[] {"scaip_no", "default_phone_number", "server_ip", "server_port"}) scaip.put(k, p.optString(k));
        scaip.put("activate", "1");
        return null;
    }

    private Object setPanelName(PortalServerStub.Session s, JSONObject p) throws Exception {
        stub.current(s).put("name", required(p, "panel_name"));
        return null;
    }

    private JSONObject device(PortalServerStub.Session s, String deviceId) throws Exception {
        JSONArray devices = stub.current(s).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) if (devices.getJSONObject(i).getString("device_id").equals(deviceId)) return devices.getJSONObject(i);
        throw new PortalServerStub.Fail(200, "050", "No device " + deviceId);
    }

    /** Body {device_sid, ...}: every other key (bypass, bind_device_tag, alarm_media_type, name ...) is kept on the device. */
    private Object setDevice(PortalServerStub.Session s, JSONObject p) throws Exception {
        JSONObject device = device(s, p.optString("device_sid"));
        for (Iterator<String> k = p.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.equals("device_sid")) device.put(key, p.get(key));
        }
        return null;
    }

    /** Body {areaNameList:[{area, areaName}]}. */
    private Object setAreaNames(PortalServerStub.Session s, JSONObject p) throws Exception {
        JSONArray list = p.optJSONArray("areaNameList");
        if (list == null) throw new PortalServerStub.Fail(200, "050", "areaNameList is required");
        JSONArray areas = stub.current(s).getJSONArray("areas");
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            for (int j = 0; j < areas.length(); j++) {
                if (areas.getJSONObject(j).getString("area").equals(n.optString("area"))) areas.getJSONObject(j).put("area_name", required(n, "areaName"));
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ PIN codes

    /** The panel's PIN code slots, copied from drawer_seed.json on first use; a slot with no user name is free. */
    private JSONArray pinCodes(PortalServerStub.Session s) throws Exception {
        JSONObject panel = stub.current(s);
        if (!panel.has("pin_codes")) panel.put("pin_codes", new JSONArray(seed.getJSONArray("pin_codes").toString()));
        return panel.getJSONArray("pin_codes");
    }

    private JSONObject pinCode(PortalServerStub.Session s, String area, String no) throws Exception {
        JSONArray codes = pinCodes(s);
        for (int i = 0; i < codes.length(); i++) {
            JSONObject c = codes.getJSONObject(i);
            if (c.getString("area").equals(area) && c.getString("no").equals(no)) return c;
        }
        return null;
    }

    /** Body {area, no, user_name, user_code, latch}: POST fills a free slot, PUT changes a used one. */
    private Object setPinCode(PortalServerStub.Session s, JSONObject p, boolean add) throws Exception {
        String area = required(p, "area"), no = required(p, "no");
        JSONObject slot = pinCode(s, area, no);
        boolean used = slot != null && !slot.getString("user_name").isEmpty();
        if (add == used) throw new PortalServerStub.Fail(200, "050", (add ? "PIN code slot in use: " : "No PIN code ") + no);
        String code = required(p, "user_code");
        if (!code.matches("\\d{4}")) throw new PortalServerStub.Fail(200, "050", "A PIN code has 4 digits");
        if (slot == null) pinCodes(s).put(slot = new JSONObject().put("area", area).put("no", no));
        slot.put("user_name", required(p, "user_name")).put("user_code", code).put("latch", "1".equals(p.optString("latch")) ? "1" : "0");
        return null;
    }

    /** Query {area, no: "2, 5"}: frees those used slots. */
    private Object clearPinCodes(PortalServerStub.Session s, JSONObject p) throws Exception {
        String area = required(p, "area");
        List<JSONObject> slots = new ArrayList<>();
        for (String no : required(p, "no").split(",\\s*")) {
            JSONObject slot = pinCode(s, area, no);
            if (slot == null || slot.getString("user_name").isEmpty()) throw new PortalServerStub.Fail(200, "050", "No PIN code " + no);
            slots.add(slot);
        }
        for (JSONObject slot : slots) slot.put("user_name", "").put("user_code", "").put("latch", "0");
        return null;
    }
}
