package com.garlenex.fourSecure.stub;

// Stand-in routes of registration and account recovery for PortalServerStub: the country codes
// of the registration forms, a new user with a panel (REGISTER_PANEL: the account can log in at
// once), linking another panel to an account, the user ID check, a user's forgot-password and the login captcha. New-user defaults and the country list
// come from stubs/server/installer.json.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import javax.imageio.ImageIO;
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
        // joins the account's panels. It comes without a token, and with an empty passwd when the
        // app remembers none: then the account's own session (a token the login gave it) vouches
        // for it; a passwd that is given must be right. A panel_name that is given renames the panel.
        s.route("POST register/link_panel", false, (se, p) -> {
            JSONObject u = s.users.get(p.optString("id"));
            String mac = p.optString("mac").toUpperCase(Locale.ROOT);
            String passwd = p.optString("passwd");
            if (u == null || (passwd.isEmpty() ? !loggedIn(s, u) : !u.getString("password").equals(passwd)))
                throw PortalServerStub.fail(403, "011", "Wrong user ID or password");
            if (s.panel(mac) == null) throw PortalServerStub.fail(410, "004", "Panel " + mac + " is offline");
            JSONArray own = u.getJSONArray("panels");
            for (int i = 0; i < own.length(); i++) if (own.getString(i).equals(mac)) throw PortalServerStub.fail(409, "024", "The panel is already linked");
            own.put(mac);
            if (!p.optString("panel_name").trim().isEmpty()) s.panel(mac).put("name", p.optString("panel_name").trim());
            return ok(null);
        });
        // REGISTER_FORGOT {id}: a reset mail is sent to the user's address.
        s.route("GET register/forgot", false, (se, p) -> {
            JSONObject u = s.users.get(p.optString("id"));
            if (u == null) throw PortalServerStub.fail(404, "010", "User ID does not exist");
            u.put("reset_mails", u.optInt("reset_mails") + 1);
            return ok(null);
        });
        // The login captcha (not under HomePortalCommands): GET user/captcha?userid= answers a PNG and a
        // Set-Cookie; the 4-digit answer and the cookie are kept on the user ("captcha_text", "captcha_cookie").
        // POST user/captcha {captcha_text} with that Cookie: the right answer clears the failed logins,
        // else 405/019.
        s.file("user/captcha", ex -> {
            int status = 200;
            byte[] body;
            synchronized (s) {
                try {
                    if (ex.getRequestMethod().equals("GET")) {
                        JSONObject u = s.users.get(String.valueOf(ex.getRequestURI().getQuery()).replaceFirst("^userid=", ""));
                        if (u == null) throw PortalServerStub.fail(404, "010", "User ID does not exist");
                        String cookie = String.format("captcha=%08x", (int) (Math.random() * Integer.MAX_VALUE));
                        u.put("captcha_cookie", cookie).put("captcha_text", String.format("%04d", (int) (Math.random() * 10000)));
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        ImageIO.write(new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB), "png", png);
                        body = png.toByteArray();
                        ex.getResponseHeaders().set("Content-Type", "image/png");
                        ex.getResponseHeaders().set("Set-Cookie", cookie);
                    } else {
                        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).split(";")[0].trim();
                        String text = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("captcha_text");
                        JSONObject user = null;
                        for (JSONObject u : s.users.values()) if (cookie.equals(u.optString("captcha_cookie"))) user = u;
                        if (user == null || !text.equals(user.optString("captcha_text"))) throw PortalServerStub.fail(405, "019", "Wrong captcha");
                        user.put("failed_logins", 0).remove("captcha_cookie");
                        body = ok(null).toString().getBytes(StandardCharsets.UTF_8);
                    }
                } catch (Exception e) {
                    PortalServerStub.Fail f = e instanceof PortalServerStub.Fail ? (PortalServerStub.Fail) e : new PortalServerStub.Fail(500, "500", e.toString());
                    status = f.status;
                    body = ("{\"result\":false,\"code\":\"" + f.code + "\",\"message\":" + JSONObject.quote(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
    }

    private static boolean loggedIn(PortalServerStub s, JSONObject user) {
        for (PortalServerStub.Session session : s.sessions.values()) if (session.user == user) return true;
        return false;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("result", true).put("code", "000").put("message", "OK").putOpt("data", data);
    }
}
