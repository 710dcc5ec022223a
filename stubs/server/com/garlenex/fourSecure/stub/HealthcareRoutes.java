package com.garlenex.fourSecure.stub;

// Stand-in for the portal server's health-care commands (command/HomePortalCommands MEDICAL_*:
// GET medical/last_record, GET medical/user, POST medical/user_name, GET medical/history), for
// tests and manual runs only. Token routes answered from the session's current panel: its medical
// devices, health users and readings come from medical.json beside seed.json (copied into the
// panel's live state as "medical" on first use, so PortalServerStub.reset() restores them), and a
// rename shows in the next user read.
//   last_record  data[] {area, zone, type, name, device_id, measurement[] {user, name, systolic,
//                diastolic, pulse, bp_datetime, glucose_ty, glucose, bs_datetime, body_temperature,
//                tp_datetime, weight, bmi, wh_datetime, pvt_datetime}}
//   user         data[] {user ("1".."4"), name, mac, sex, age, height, extension}
//   history      data[] by type: bp {systolic, diastolic, pulse, datetime}, bs {glucose_ty, glucose,
//                datetime}, tp {body_temperature, datetime}, wh {weight, bmi, datetime},
//                pvt {cid_trans, event_time}; datetime yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
// Unknown devices answer code "015".

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HealthcareRoutes {

    static final String DATA = "stubs/server/medical.json";
    private static final String[] TYPES = {"bp", "bs", "tp", "wh", "pvt"};

    private HealthcareRoutes() {}

    static void register(PortalServerStub s) {
        s.route("GET medical/last_record", true, (x, p) -> lastRecords(medical(s.current(x))));
        s.route("GET medical/user", true, (x, p) -> users(s.current(x), p));
        s.route("POST medical/user_name", true, (x, p) -> { rename(s.current(x), p); return null; });
        s.route("GET medical/history", true, (x, p) -> history(medical(s.current(x)), p));
    }

    /** The panel's health-care state, copied from medical.json on first use. */
    private static JSONObject medical(JSONObject panel) throws Exception {
        if (!panel.has("medical")) {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
            JSONObject own = all.optJSONObject(panel.getString("mac"));
            panel.put("medical", own != null ? new JSONObject(own.toString())
                    : new JSONObject().put("devices", new JSONArray()).put("users", new JSONObject()).put("readings", new JSONArray()));
        }
        return panel.getJSONObject("medical");
    }

    private static JSONObject device(JSONObject medical, JSONObject p) throws Exception {
        JSONArray devices = medical.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (d.getString("area").equals(p.optString("area")) && d.getString("zone").equals(p.optString("zone"))) return d;
        }
        throw new PortalServerStub.Fail(200, "015", "No medical device in area " + p.optString("area") + " zone " + p.optString("zone"));
    }

    private static JSONArray names(JSONObject medical, JSONObject device) throws JSONException {
        String key = device.getString("area") + "-" + device.getString("zone");
        JSONObject users = medical.getJSONObject("users");
        if (!users.has(key)) users.put(key, new JSONArray().put("").put("").put("").put(""));
        return users.getJSONArray(key);
    }

    private static JSONArray users(JSONObject panel, JSONObject p) throws Exception {
        JSONObject medical = medical(panel);
        JSONArray names = names(medical, device(medical, p));
        JSONArray out = new JSONArray();
        for (int i = 0; i < 4; i++) {
            out.put(new JSONObject().put("user", String.valueOf(i + 1)).put("name", names.optString(i))
                    .put("mac", panel.getString("mac")).put("sex", "").put("age", "").put("height", "").put("extension", ""));
        }
        return out;
    }

    /** Body {area, zone, user_name1..user_name4}. */
    private static void rename(JSONObject panel, JSONObject p) throws Exception {
        JSONObject medical = medical(panel);
        JSONArray names = names(medical, device(medical, p));
        for (int i = 0; i < 4; i++) {
            if (p.has("user_name" + (i + 1))) names.put(i, p.getString("user_name" + (i + 1)).trim());
        }
    }

    /** yyyy-MM-dd'T'HH:mm:ss.SSS'Z' of a reading (days_ago days before today, at time). */
    private static String datetime(JSONObject r) throws JSONException {
        return LocalDate.now(ZoneOffset.UTC).minusDays(r.getInt("days_ago")) + "T" + r.getString("time") + ".000Z";
    }

    /** The first 19 characters of either time form the app sends, as yyyy-MM-ddTHH:mm:ss. */
    private static String normalized(String time) {
        String t = time.replace('/', '-').replace(' ', 'T');
        return t.length() >= 19 ? t.substring(0, 19) : t;
    }

    /** Query {area, zone, user, type, start_time, end_time}: the readings of that user (of any user when none is named, as for one-user devices) in the range, oldest first. */
    private static JSONArray history(JSONObject medical, JSONObject p) throws Exception {
        device(medical, p);
        String from = normalized(p.optString("start_time")), to = normalized(p.optString("end_time"));
        JSONArray readings = medical.getJSONArray("readings");
        JSONArray out = new JSONArray();
        for (int i = 0; i < readings.length(); i++) {
            JSONObject r = readings.getJSONObject(i);
            String at = datetime(r);
            if (!r.getString("area").equals(p.optString("area")) || !r.getString("zone").equals(p.optString("zone"))
                    || (!p.optString("user").isEmpty() && !r.getString("user").equals(p.optString("user"))) || !r.getString("type").equals(p.optString("type"))
                    || normalized(at).compareTo(from) < 0 || normalized(at).compareTo(to) > 0) continue;
            JSONObject o = new JSONObject();
            for (Iterator<String> k = r.keys(); k.hasNext(); ) {
                String key = k.next();
                if (!key.equals("area") && !key.equals("zone") && !key.equals("user") && !key.equals("type")
                        && !key.equals("days_ago") && !key.equals("time")) o.put(key, r.get(key));
            }
            o.put(r.getString("type").equals("pvt") ? "event_time" : "datetime", at);
            out.put(o);
        }
        return out;
    }

    /** Each medical device with its four users' latest reading of every type. */
    private static JSONArray lastRecords(JSONObject medical) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray devices = medical.getJSONArray("devices");
        JSONArray readings = medical.getJSONArray("readings");
        for (int d = 0; d < devices.length(); d++) {
            JSONObject dev = devices.getJSONObject(d);
            JSONArray names = names(medical, dev);
            JSONArray measurement = new JSONArray();
            for (int u = 1; u <= 4; u++) {
                JSONObject m = new JSONObject().put("user", String.valueOf(u)).put("name", names.optString(u - 1));
                for (String type : TYPES) {
                    JSONObject last = null;
                    String lastAt = "";
                    for (int i = 0; i < readings.length(); i++) {
                        JSONObject r = readings.getJSONObject(i);
                        if (r.getString("area").equals(dev.getString("area")) && r.getString("zone").equals(dev.getString("zone"))
                                && r.getString("user").equals(String.valueOf(u)) && r.getString("type").equals(type)
                                && datetime(r).compareTo(lastAt) > 0) { last = r; lastAt = datetime(r); }
                    }
                    if (last == null) continue;
                    for (Iterator<String> k = last.keys(); k.hasNext(); ) {
                        String key = k.next();
                        if (!key.equals("area") && !key.equals("zone") && !key.equals("user") && !key.equals("type")
                                && !key.equals("days_ago") && !key.equals("time") && !key.equals("cid_trans")) m.put(key, last.get(key));
                    }
                    m.put(type + "_datetime", lastAt);
                }
                measurement.put(m);
            }
            out.put(new JSONObject(dev.toString()).put("measurement", measurement));
        }
        return out;
    }
}
