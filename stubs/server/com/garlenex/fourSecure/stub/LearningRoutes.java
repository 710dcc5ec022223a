package com.garlenex.fourSecure.stub;

// Stand-in routes of the all-devices tab's learning (adding devices) and exclusion (removing
// Z-Wave devices) for PortalServerStub. A panel's "nearby" list (seed) holds the devices in its
// reach whose pairing button is being pressed: while learning, the panel finds those it has not
// learned; while excluding, those it has leave its devices. Both are answered from the panel's
// state, so a learned device shows in the next panel/devices and an excluded one is gone from it:
//   POST panel/learning {mode: start|stop}     GET panel/learning -> [{sid, id, rssi, type, mac}]
//   POST panel/device {device_sids: [sid]}     the found devices join the panel (area 1, next free zone)
//   GET  panel/device_status {deviceId: "sid,sid"} -> [{device_id, type, area, no, name, ...}]
//   POST panel/exclusion {action: start|stop}  GET panel/exclusion -> [{device_id}] excluded so far

import org.json.JSONArray;
import org.json.JSONObject;

final class LearningRoutes {
    private LearningRoutes() {}

    static void register(PortalServerStub s) {
        s.panelRoute("POST panel/learning", (panel, p) -> { panel.put("learning", start(p.optString("mode"))); return null; });
        s.panelRoute("GET panel/learning", (panel, p) -> {
            JSONArray out = new JSONArray();
            if (!panel.optBoolean("learning")) return out;
            JSONArray nearby = panel.optJSONArray("nearby");
            for (int i = 0; nearby != null && i < nearby.length(); i++) {
                JSONObject d = nearby.getJSONObject(i);
                if (device(panel, d.getString("sid")) == null) {
                    out.put(new JSONObject().put("sid", d.getString("sid")).put("id", d.getString("id"))
                            .put("rssi", d.getString("rssi")).put("type", d.getString("type")).put("mac", panel.getString("mac")));
                }
            }
            return out;
        });
        s.panelRoute("POST panel/device", (panel, p) -> {
            JSONArray sids = p.optJSONArray("device_sids");
            if (!panel.optBoolean("learning") || sids == null || sids.length() == 0) throw PortalServerStub.failure200("009", "No device found to add");
            for (int i = 0; i < sids.length(); i++) {
                JSONObject found = nearby(panel, sids.getString(i));
                if (found == null || device(panel, found.getString("sid")) != null) throw PortalServerStub.failure200("009", "No device " + sids.getString(i) + " found");
                JSONObject d = new JSONObject().put("device_id", found.getString("sid")).put("name", "").put("type", found.getString("type"))
                        .put("type_no", found.optString("type_no")).put("area", "1").put("no", String.valueOf(freeZone(panel)));
                panel.getJSONArray("devices").put(s.completeDevice(panel, d));
            }
            return null;
        });
        s.panelRoute("GET panel/device_status", (panel, p) -> {
            JSONArray out = new JSONArray();
            for (String sid : p.optString("deviceId").split(",")) {
                JSONObject d = device(panel, sid);
                if (d == null) throw PortalServerStub.failure200("009", "No device " + sid);
                out.put(d);
            }
            return out;
        });
        s.panelRoute("POST panel/exclusion", (panel, p) -> {
            boolean on = start(p.optString("action"));
            panel.put("excluding", on);
            if (on) panel.put("excluded", new JSONArray());
            return null;
        });
        s.panelRoute("GET panel/exclusion", (panel, p) -> {
            JSONArray excluded = panel.optJSONArray("excluded");
            if (!panel.optBoolean("excluding") || excluded == null) return new JSONArray();
            JSONArray nearby = panel.optJSONArray("nearby");
            for (int i = 0; nearby != null && i < nearby.length(); i++) {
                JSONObject d = device(panel, nearby.getJSONObject(i).getString("sid"));
                if (d == null || !d.getString("device_id").startsWith("ZW")) continue;
                JSONArray devices = panel.getJSONArray("devices");
                for (int j = devices.length() - 1; j >= 0; j--) if (devices.getJSONObject(j) == d) devices.remove(j);
                excluded.put(new JSONObject().put("device_id", d.getString("device_id")));
            }
            return excluded;
        });
    }

    private static boolean start(String mode) throws Exception {
        if (!mode.equals("start") && !mode.equals("stop")) throw PortalServerStub.failure200("004", "Unknown mode " + mode);
        return mode.equals("start");
    }

    private static JSONObject device(JSONObject panel, String sid) throws Exception {
        return HaRoutes.find(panel.getJSONArray("devices"), "device_id", sid);
    }

    private static JSONObject nearby(JSONObject panel, String sid) throws Exception {
        JSONArray nearby = panel.optJSONArray("nearby");
        return nearby == null ? null : HaRoutes.find(nearby, "sid", sid);
    }

    /** The lowest zone number no device of the panel has. */
    static int freeZone(JSONObject panel) throws Exception {
        JSONArray devices = panel.getJSONArray("devices");
        for (int zone = 1; ; zone++) {
            boolean used = false;
            for (int i = 0; i < devices.length(); i++) used |= devices.getJSONObject(i).getString("no").equals(String.valueOf(zone));
            if (!used) return zone;
        }
    }
}
