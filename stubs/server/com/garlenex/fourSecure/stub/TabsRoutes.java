package com.garlenex.fourSecure.stub;

// Stand-in routes of the security tabs (events, event detail, announcements, and the home tab's
// panic and SOS buttons) for PortalServerStub. Events and announcements come from
// stubs/server/tabs.json; a panel's events are copied into its state on first use, so reads,
// deletes, read flags and the alarms the buttons raise show in the next list, and
// PortalServerStub.reset() brings them back.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TabsRoutes {
    static final String DATA = "stubs/server/tabs.json";

    private TabsRoutes() {}

    static void register(PortalServerStub s) {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA, e);
        }
        JSONObject events = data.optJSONObject("events");
        JSONArray announcements = data.optJSONArray("announcements");

        // EVENT {num, type: ""|"alarm"|"media", event_date?}: newest first; code "998" when none match.
        s.panelRoute("GET event", (panel, p) -> {
            JSONArray all = events(panel, events, s);
            String type = p.optString("type");
            String date = p.optString("event_date");
            int num = p.optInt("num", 50);
            JSONArray out = new JSONArray();
            for (int i = 0; i < all.length() && out.length() < num; i++) {
                JSONObject e = all.getJSONObject(i);
                if (type.equals("alarm") && !e.optBoolean("is_alarm")) continue;
                if (type.equals("media") && !e.getString("event_type").equals("media")) continue;
                if (!date.isEmpty() && !e.getString("time").startsWith(date)) continue;
                out.put(e);
            }
            if (out.length() == 0) throw PortalServerStub.fail(200, "998", "No data found");
            return out;
        });

        // EVENT_READ {type: "report"|"capture", id}: marks that event read.
        s.panelRoute("POST event/read", (panel, p) -> {
            String key = p.optString("type").equals("capture") ? "capture_id" : "id";
            JSONArray all = events(panel, events, s);
            boolean found = false;
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                if (p.optString("id").equals(e.optString(key))) { e.put("read", "true"); found = true; }
            }
            if (!found) throw PortalServerStub.fail(200, "998", "No such event");
            countUnread(panel);
            return null;
        });

        // EVENT_EVENT DELETE ?eventId[]=id[&captureId[]=capture_id]: removes those events.
        s.panelRoute("DELETE event/event", (panel, p) -> {
            JSONArray all = events(panel, events, s);
            JSONArray kept = new JSONArray();
            String id = p.optString("eventId[]");
            String captureId = p.optString("captureId[]");
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                boolean gone = e.getString("id").equals(id)
                        || (!captureId.isEmpty() && captureId.equals(e.optString("capture_id")));
                if (!gone) kept.put(e);
            }
            if (kept.length() == all.length()) throw PortalServerStub.fail(200, "998", "No such event");
            panel.put("events", kept);
            countUnread(panel);
            return null;
        });

        // NOTICE_SERVICE: the announcements, {id, dataTime, title, content, mediaUrl[]}.
        s.panelRoute("GET notice_service", (panel, p) -> announcements);

        // PANEL_TEST_SIREN (the home tab's panic button): the panel sounds its siren and logs a panic alarm.
        s.areaRoute("POST panel/test_siren", false, (user, panel, p) -> {
            alarm(events(panel, events, s), user, panel, "", "1120", "Panic");
            return null;
        });
        // PANEL_TRIGGER_POST {area, resp} (the home tab's SOS button): an emergency in that area; data {seq_num}.
        s.areaRoute("POST panel/trigger", false, (user, panel, p) -> new JSONObject().put("seq_num",
                alarm(events(panel, events, s), user, panel, p.optString("area"), "1101", "Emergency").getString("id")));
    }

    /** Puts a new unread alarm that the user raised from the app at the head of the panel's events. */
    private static JSONObject alarm(JSONArray all, JSONObject user, JSONObject panel, String area, String cid, String text) throws JSONException {
        int id = 0;
        for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).optInt("id"));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        String areaName = "";
        JSONArray areas = panel.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) if (areas.getJSONObject(i).getString("area").equals(area)) areaName = areas.getJSONObject(i).optString("area_name");
        JSONObject e = new JSONObject().put("id", String.valueOf(id + 1)).put("event_type", "alarm").put("time", now).put("event_time", now)
                .put("area", area).put("zone", "").put("name", "").put("type", "mode_type.app").put("read", "false").put("is_alarm", true)
                .put("cid_code", cid).put("user", user.getString("user_id")).put("cid_source", "user")
                .put("user_trans", user.getString("first_name") + " " + user.getString("last_name"))
                .put("cid_trans", text).put("area_trans", areaName).put("error_trans", "")
                .put("jpg_list", new JSONArray()).put("video_list", new JSONArray());
        for (int i = all.length(); i > 0; i--) all.put(i, all.get(i - 1));
        all.put(0, e);
        countUnread(panel);
        return e;
    }

    /** EVENT_READ_ALL: every event of the panel is read. */
    static void markAllRead(JSONObject panel) throws JSONException {
        JSONArray all = panel.optJSONArray("events");
        for (int i = 0; all != null && i < all.length(); i++) all.getJSONObject(i).put("read", "true");
        panel.put("unread_events", "0");
    }

    /** The panel's events, copied from the data file on first use (with image URLs of this server). */
    private static JSONArray events(JSONObject panel, JSONObject data, PortalServerStub s) throws JSONException {
        if (!panel.has("events")) {
            JSONArray seed = data.optJSONArray(panel.getString("mac"));
            JSONArray copy = new JSONArray();
            for (int i = 0; seed != null && i < seed.length(); i++) {
                JSONObject e = new JSONObject(seed.getJSONObject(i).toString());
                JSONArray jpgs = new JSONArray();
                for (int n = 1; n <= e.optInt("images", 0); n++) jpgs.put(s.baseUrl() + "static/event/" + e.getString("id") + "_" + n + ".jpg");
                e.remove("images");
                e.put("jpg_list", jpgs).put("video_list", new JSONArray());
                copy.put(e);
            }
            panel.put("events", copy);
        }
        return panel.getJSONArray("events");
    }

    private static void countUnread(JSONObject panel) throws JSONException {
        JSONArray all = panel.getJSONArray("events");
        int unread = 0;
        for (int i = 0; i < all.length(); i++) if (!"true".equals(all.getJSONObject(i).optString("read"))) unread++;
        panel.put("unread_events", String.valueOf(unread));
    }
}
