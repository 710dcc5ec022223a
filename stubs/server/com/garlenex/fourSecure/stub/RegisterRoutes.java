package com.garlenex.fourSecure.stub;

// Stand-in routes of registration and account recovery for PortalServerStub: the country codes
// of the registration forms, a new user with a panel (REGISTER_PANEL: the account can log in at
// once), linking another panel to an account, the user ID check, and a user's forgot-password. New-user defaults and the country list
// come from stubs/server/installer.json.

import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RegisterRoutes {
    private RegisterRoutes() {}

    static void register(PortalServerStub s) {
        JSONObject data = InstallerRoutes.data();
        JSONArray countries = data.optJSONArray("country_codes");
        JSONObject newUser = data.optJSONObject("new_user");

        s.route("GET static/country_code", false, (se, p) -> ok(countries));
        // REGISTER_CHECK_USER_ID {id}: 409/023 when taken.
        s.route("GET register/check_user_id", false, (se, p) -> {
            if (s.users.containsKey(p.optString("id"))) throw PortalServerStub.fail(409, "023", "The user ID is already taken");
            return ok(null);
        });
        // REGISTER_PANEL {id, mail, passwd, passwd_confirm, mac, panel_name, country_code, phone, ...}
        s.route("POST register/panel", false, (se, p) -> {
            String id = p.optString("id");
            String mac = p.optString("mac").toUpperCase(Locale.ROOT);
            if (id.isEmpty() || p.optString("passwd").isEmpty()) throw PortalServerStub.fail(406, "009", "User ID and password are required");
            if (s.users.containsKey(id)) throw PortalServerStub.fail(409, "023", "The user ID is already taken");
            if (!p.optString("passwd").equals(p.optString("passwd_confirm"))) throw PortalServerStub.fail(405, "021", "The passwords differ");
            if (s.panel(mac) == null) throw PortalServerStub.fail(404, "015", "Panel " + mac + " is not found");
            JSONObject u = new JSONObject(newUser.toString()).put("account", id).put("password", p.optString("passwd"))
                    .put("user_id", String.valueOf(5000 + s.users.size())).put("mail_address", p.optString("mail"))
                    .put("mobile_phone", p.optString("country_code") + "-" + p.optString("phone"))
                    .put("panels", new JSONArray().put(mac));
            s.users.put(id, u);
            return ok(null);
        });
        // REGISTER_LINK_PANEL_POST {id, passwd, mac, panel_name, timezone, login_entry}: the panel
        // joins the account's panels.
        s.route("POST register/link_panel", false, (se, p) -> {
            JSONObject u = s.users.get(p.optString("id"));
            String mac = p.optString("mac").toUpperCase(Locale.ROOT);
            if (u == null || !u.getString("password").equals(p.optString("passwd"))) throw PortalServerStub.fail(403, "009", "Wrong user ID or password");
            if (s.panel(mac) == null) throw PortalServerStub.fail(410, "004", "Panel " + mac + " is offline");
            JSONArray own = u.getJSONArray("panels");
            for (int i = 0; i < own.length(); i++) if (own.getString(i).equals(mac)) throw PortalServerStub.fail(409, "024", "The panel is already linked");
            own.put(mac);
            return ok(null);
        });
        // REGISTER_FORGOT {id}: a reset mail is sent to the user's address.
        s.route("GET register/forgot", false, (se, p) -> {
            JSONObject u = s.users.get(p.optString("id"));
            if (u == null) throw PortalServerStub.fail(404, "010", "User ID does not exist");
            u.put("reset_mails", u.optInt("reset_mails") + 1);
            return ok(null);
        });
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("result", true).put("code", "000").put("message", "OK").putOpt("data", data);
    }
}
