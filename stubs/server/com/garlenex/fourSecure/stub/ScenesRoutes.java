package com.garlenex.fourSecure.stub;

// Stand-in routes for the HA scenes and rules commands (command/HomePortalCommands HA_SCENE*, HA_RULE*),
// for tests and manual runs only. They answer from the current panel's state (PortalServerStub
// panel(mac): keys "scenes", "rules", "applied_scenes"), seeded per panel from ha-scenes.json beside
// seed.json the first time a session of that panel asks (a list the panel already holds is kept), so a
// change shows in the next read. The panel's "scenes" is the one scene store: the widget and watch
// routes read it through scenes(panel).
//   scene  {id, name, no, scene_type, action, cond}      rule  {no, name, cond, action}
// A scene or rule number the panel does not have is answered with a failure envelope (code "004").
// The web editor page of each list (the login answer's automation_scene_link / automation_rule_link)
// is a plain page naming the scene or rule of the token's panel (id "new": a new one); with an id it
// calls JSInterface.DoneLoading() once loaded, and its Back button JSInterface.BackToSceneRuleList().
// Without an id (the lists load it once, hidden) it calls nothing.

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScenesRoutes {
    static final String DATA_FILE = "stubs/server/ha-scenes.json";

    private ScenesRoutes() {}

    static void register(PortalServerStub s) {
        s.panelRoute("GET ha/scenes", (panel, p) -> list(panel, "scenes"));
        s.panelRoute("GET ha/scene", (panel, p) -> find(list(panel, "scenes"), "no", p.optString("sn")));
        s.panelRoute("POST ha/scene_apply", (panel, p) -> {
            find(list(panel, "scenes"), "no", p.optString("sn"));
            if (!panel.has("applied_scenes")) panel.put("applied_scenes", new JSONArray());
            panel.getJSONArray("applied_scenes").put(p.optString("sn"));
            return null;
        });
        s.panelRoute("DELETE ha/scene", (panel, p) -> remove(list(panel, "scenes"), "no", p.optString("sn")));
        s.panelRoute("POST ha/scene", (panel, p) -> postScene(list(panel, "scenes"), p));
        s.panelRoute("GET ha/rules", (panel, p) -> list(panel, "rules"));
        s.panelRoute("POST ha/rule_enable", (panel, p) -> {
            JSONObject rule = find(list(panel, "rules"), "no", p.optString("no"));
            String cond = rule.getString("cond");
            String rest = cond.startsWith("0&&") || cond.startsWith("1&&") ? cond.substring(1) : "&&" + cond;
            rule.put("cond", ("1".equals(p.optString("enable")) ? "1" : "0") + rest);
            return null;
        });
        s.panelRoute("DELETE ha/rule", (panel, p) -> remove(list(panel, "rules"), "no", p.optString("no")));
        s.panelRoute("POST ha/rule", (panel, p) -> putRule(list(panel, "rules"), p, false));
        s.panelRoute("PUT ha/rule", (panel, p) -> putRule(list(panel, "rules"), p, true));
        s.file("automation/scene", ex -> editorPage(s, ex, "scenes", "scene"));
        s.file("automation/rule", ex -> editorPage(s, ex, "rules", "rule"));
    }

    /** GET ?token=&id=: the editor page of that scene or rule (key "scenes" or "rules"). */
    private static void editorPage(PortalServerStub s, HttpExchange ex, String key, String what) throws IOException {
        JSONObject q = new JSONObject();
        int status = 200;
        String title, script = "";
        synchronized (s) {
            try {
                PortalServerStub.addForm(q, ex.getRequestURI().getRawQuery());
                PortalServerStub.Session session = s.sessions.get(q.optString("token"));
                if (session == null) throw PortalServerStub.fail(401, "999", "Token expired, please log in again");
                String id = q.optString("id");
                title = id.isEmpty() ? what + "s" : id.equals("new") ? "New " + what : find(list(s.panel(session.mac), key), "no", id).getString("name");
                if (!id.isEmpty()) script = "<script>JSInterface.DoneLoading()</script>";
            } catch (Exception e) {
                status = e instanceof PortalServerStub.Fail ? ((PortalServerStub.Fail) e).status : 500;
                title = String.valueOf(e.getMessage());
            }
        }
        byte[] body = ("<!DOCTYPE html><html><body><h1>" + title.replace("&", "&amp;").replace("<", "&lt;") + "</h1>"
                + "<button onclick=\"JSInterface.BackToSceneRuleList()\">Back</button>" + script + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** The panel's scenes, as every scene route reads them. */
    static JSONArray scenes(JSONObject panel) throws JSONException, IOException { return list(panel, "scenes"); }

    /** The panel's list under key, seeded from ha-scenes.json on first use unless the panel holds one. */
    private static JSONArray list(JSONObject panel, String key) throws JSONException, IOException {
        if (!panel.optBoolean("ha_seeded")) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            JSONObject mine = data.optJSONObject(panel.getString("mac"));
            for (String k : new String[] {"scenes", "rules"}) {
                JSONArray own = panel.optJSONArray(k), seeded = mine == null ? null : mine.optJSONArray(k);
                if (own != null && own.length() > 0) continue;
                panel.put(k, seeded == null ? new JSONArray() : new JSONArray(seeded.toString()));
            }
            panel.put("ha_seeded", true);
        }
        return panel.getJSONArray(key);
    }

    private static int indexOf(JSONArray list, String field, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString(field).equals(value)) return i;
        return -1;
    }

    private static JSONObject find(JSONArray list, String field, String value) throws Exception {
        int i = indexOf(list, field, value);
        if (i < 0) throw PortalServerStub.fail(200, "004", "No such entry " + value);
        return list.getJSONObject(i);
    }

    private static Object remove(JSONArray list, String field, String value) throws Exception {
        find(list, field, value);
        list.remove(indexOf(list, field, value));
        return null;
    }

    /** Body {sn, name, type, actions}: adds the scene, or replaces the one with that number. */
    private static Object postScene(JSONArray scenes, JSONObject p) throws Exception {
        String sn = p.optString("sn");
        String name = p.optString("name");
        if (sn.isEmpty() || name.isEmpty()) throw PortalServerStub.fail(400, "004", "sn and name are required");
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject other = scenes.getJSONObject(i);
            if (other.optString("name").equals(name) && !other.optString("no").equals(sn))
                throw PortalServerStub.fail(409, "036", "Name exists");
        }
        int i = indexOf(scenes, "no", sn);
        JSONObject scene = i >= 0 ? scenes.getJSONObject(i)
                : new JSONObject().put("id", String.valueOf(1000 + scenes.length())).put("no", sn).put("cond", "");
        scene.put("name", name).put("scene_type", p.optString("type")).put("action", p.optString("actions"));
        if (i < 0) scenes.put(scene);
        return null;
    }

    /** Body {no, name, cond, action}: POST adds a new number, PUT replaces an existing one. */
    private static Object putRule(JSONArray rules, JSONObject p, boolean existing) throws Exception {
        String no = p.optString("no");
        int i = indexOf(rules, "no", no);
        if (no.isEmpty() || p.optString("name").isEmpty()) throw PortalServerStub.fail(400, "004", "no and name are required");
        if (existing && i < 0) throw PortalServerStub.fail(404, "004", "No rule " + no);
        if (!existing && i >= 0) throw PortalServerStub.fail(409, "037", "Rule " + no + " exists");
        JSONObject rule = existing ? rules.getJSONObject(i) : new JSONObject().put("no", no);
        rule.put("name", p.optString("name")).put("cond", p.optString("cond")).put("action", p.optString("action"));
        if (!existing) rules.put(rule);
        return null;
    }
}
