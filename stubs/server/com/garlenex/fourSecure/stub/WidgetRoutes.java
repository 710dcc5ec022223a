package com.garlenex.fourSecure.stub;

// Stand-in for the portal server's home-screen widget routes (services/networking/http/
// ServerApiHttpRoute: widget/get_modes, widget/mode, widget/scene_apply, sent by
// DefaultServerApiNetworkService as POST with a JSON body), for tests and manual runs only.
// They carry no token: every body holds the remembered account and password, checked here against
// PortalServerStub's users; the answers come from and change its live panel state (user(account),
// panel(mac)), so a mode set here shows on the phone's and the watch's panel/mode reads.
// Scenes are those of the panel's one scene store (ScenesRoutes.scenes), as the app's scene list shows them.
//   success  {"result":true,"code":"000","message":"OK"[,"data":...]}
//   failure  {"result":false,"code":"<code>","message":"<text>"} (HTTP 200, like the other commands)

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetRoutes {

    private WidgetRoutes() {}

    static void register(PortalServerStub s) {
        s.route("POST widget/get_modes", false, (x, p) -> ok(getModes(s, account(s, p))));
        s.route("POST widget/mode", false, (x, p) -> { setMode(ownedPanel(s, account(s, p), p.optString("mac")), p); return ok(null); });
        s.route("POST widget/scene_apply", false, (x, p) -> { applyScene(ownedPanel(s, account(s, p), p.optString("mac")), p.optString("sn")); return ok(null); });
    }

    /** The user whose account and password are in the body. */
    private static JSONObject account(PortalServerStub s, JSONObject p) throws Exception {
        JSONObject user = s.user(p.optString("account"));
        if (user == null) throw new PortalServerStub.Fail(200, "010", "User ID does not exist");
        if (!user.getString("password").equals(p.optString("password")))
            throw new PortalServerStub.Fail(200, "011", "Wrong user ID or password");
        return user;
    }

    private static JSONObject ownedPanel(PortalServerStub s, JSONObject user, String mac) throws Exception {
        JSONArray own = user.getJSONArray("panels");
        for (int i = 0; i < own.length(); i++) {
            if (own.getString(i).equals(mac) && s.panel(mac) != null) return s.panel(mac);
        }
        throw new PortalServerStub.Fail(200, "015", "Panel " + mac + " is not linked to this account");
    }

    /** data[] {mac, mode[] {area, mode, burglar}} for every panel of the account. */
    private static JSONArray getModes(PortalServerStub s, JSONObject user) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray own = user.getJSONArray("panels");
        for (int i = 0; i < own.length(); i++) {
            JSONObject panel = s.panel(own.getString(i));
            if (panel == null) continue;
            JSONArray modes = new JSONArray();
            JSONArray areas = panel.getJSONArray("areas");
            for (int a = 0; a < areas.length(); a++) {
                JSONObject area = areas.getJSONObject(a);
                modes.put(new JSONObject().put("area", area.getString("area")).put("mode", area.getString("mode"))
                        .put("burglar", false));
            }
            out.put(new JSONObject().put("mac", panel.getString("mac")).put("mode", modes));
        }
        return out;
    }

    /** Body {mac, area, mode, pincode, ...}: the area takes the mode when the PIN is the panel's. */
    private static void setMode(JSONObject panel, JSONObject p) throws Exception {
        String mode = p.optString("mode");
        if (!mode.equals("arm") && !mode.equals("disarm") && !mode.equals("home"))
            throw new PortalServerStub.Fail(200, "995", "Unknown mode " + mode);
        if (!panel.getString("pincode").equals(p.optString("pincode")))
            throw new PortalServerStub.Fail(200, "992", "Wrong PIN code");
        JSONArray areas = panel.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            if (areas.getJSONObject(i).getString("area").equals(p.optString("area"))) {
                areas.getJSONObject(i).put("mode", mode);
                return;
            }
        }
        throw new PortalServerStub.Fail(200, "995", "No area " + p.optString("area"));
    }

    /** The scene number is appended to the panel's "applied_scenes"; a scene the panel lacks is refused. */
    private static void applyScene(JSONObject panel, String sn) throws Exception {
        JSONArray scenes = ScenesRoutes.scenes(panel);
        for (int i = 0; scenes != null && i < scenes.length(); i++) {
            if (scenes.getJSONObject(i).optString("no").equals(sn)) {
                if (!panel.has("applied_scenes")) panel.put("applied_scenes", new JSONArray());
                panel.getJSONArray("applied_scenes").put(sn);
                return;
            }
        }
        throw new PortalServerStub.Fail(200, "996", "No scene " + sn);
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject o = new JSONObject().put("result", true).put("code", "000").put("message", "OK");
        if (data != null) o.put("data", data);
        return o;
    }
}
