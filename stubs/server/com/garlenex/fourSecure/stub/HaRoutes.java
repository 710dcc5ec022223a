package com.garlenex.fourSecure.stub;

// Routes of the home-automation area (HA tab: device list and details, rooms, groups) for the
// portal server stand-in. Every command changes the current panel's state (its "devices", "rooms"
// and "groups"), so the change shows in the next read (panel/devices, room/room_data,
// group/group_data). Unknown devices, rooms or groups are refused with an error envelope.

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HaRoutes {
    private static final String ON = "device_status.on";
    private static final String OFF = "device_status.off";

    private HaRoutes() { }

    static void register(PortalServerStub s) {
        // devices
        s.panelRoute("POST panel/device_control", HaRoutes::deviceControl);
        s.panelRoute("DELETE panel/device", HaRoutes::deleteDevice);
        s.panelRoute("POST device/thermostat", HaRoutes::thermostat);
        s.panelRoute("POST device/taiseia", HaRoutes::taiseia);
        s.panelRoute("POST device/wss_set", HaRoutes::wssSet);
        s.panelRoute("GET device/history", HaRoutes::history);
        // rooms
        s.panelRoute("GET room/room_data", (panel, p) -> list(panel, "rooms"));
        s.panelRoute("POST room/room_data", HaRoutes::addRoom);
        s.panelRoute("PUT room/room_data", HaRoutes::renameRoom);
        s.panelRoute("DELETE room/room_data", HaRoutes::deleteRoom);
        s.panelRoute("POST room/room_devices", HaRoutes::addRoomDevices);
        s.panelRoute("PUT room/room_devices", HaRoutes::moveRoomDevice);
        s.panelRoute("DELETE room/room_devices", HaRoutes::removeRoomDevices);
        // groups
        s.panelRoute("GET group/group_data", (panel, p) -> list(panel, "groups"));
        s.panelRoute("POST group/group_data", HaRoutes::addGroup);
        s.panelRoute("PUT group/group_data", HaRoutes::renameGroup);
        s.panelRoute("DELETE group/group_data", HaRoutes::deleteGroup);
        s.panelRoute("POST group/group_devices", HaRoutes::addGroupDevices);
        s.panelRoute("DELETE group/group_devices", HaRoutes::removeGroupDevices);
        for (String type : new String[] { "switch", "dimmer", "hue", "shutter", "radiator", "thermostat" }) {
            s.panelRoute("POST group/group_" + type, HaRoutes::groupControl);
        }
    }

    // ------------------------------------------------------------ devices

    /** request_value "1" on / "0" off (shutters: "1" up, "2" stop, "0" down), plus levels and colours. */
    private static Object deviceControl(JSONObject panel, JSONObject p) throws Exception {
        JSONObject d = device(panel, p.optString("device_sid"));
        String value = p.optString("request_value");
        String type = d.optString("type");
        switch (type) {
            case "device_type.shutter":
            case "device_type.window_covering":
                if (p.has("dimmer_power_level")) d.put("status_dim_level", p.optString("dimmer_power_level"));
                else if (value.equals("1")) d.put("status_dim_level", "100");
                else if (value.equals("0")) d.put("status_dim_level", "0");
                break;
            case "device_type.door_lock":
                d.put("status_open", new JSONArray().put(value.equals("1") ? "device_status.lock" : "device_status.unlock"));
                break;
            case "device_type.ipcam": case "device_type.out_view": case "device_type.ir_camera": case "device_type.ir_camcoder":
                break;
            default:
                if (!value.equals("0") && !value.equals("1")) throw PortalServerStub.failure200("002", "Unknown request_value " + value);
                d.put("status_switch", value.equals("1") ? ON : OFF);
                if (p.has("dimmer_power_level")) d.put("status_dim_level", p.optString("dimmer_power_level"));
                if (p.has("hue")) d.put("status_hue", p.optString("hue")).put("status_saturation", p.optString("saturation"));
                if (p.has("temperature")) d.put("status_ctemp", p.optString("temperature"));
        }
        return null;
    }

    /** Devices marked "no_delete" can't be deleted: code "008". */
    private static Object deleteDevice(JSONObject panel, JSONObject p) throws Exception {
        // The automation list names the device by device_id, the camera tab by device.
        String id = p.optString("device_id", p.optString("device"));
        JSONArray devices = panel.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (id.equals(d.optString("device_id")) || id.equals(d.optString("no"))) {
                if (d.optBoolean("no_delete")) throw PortalServerStub.failure200("008", "The device can't be deleted");
                devices.remove(i);
                return null;
            }
        }
        throw PortalServerStub.failure200("002", "No device " + id);
    }

    private static Object thermostat(JSONObject panel, JSONObject p) throws Exception {
        JSONObject d = device(panel, p.optString("device_id"));
        String[][] fields = { { "thermo_mode", "thermo_mode" }, { "thermo_setpoint", "thermo_setpoint" },
                { "thermo_c_setpoint", "thermo_c_setpoint" }, { "thermo_setpoint_energy", "thermo_setpoint_energy" },
                { "thermo_setpoint_away", "thermo_setpoint_away" }, { "thermo_fan_mode", "thermo_fan_mode" },
                { "thermo_schd_mode", "thermo_schd_setting" }, { "thermo_remote", "thermo_remote" }, { "thermo_offset", "thermo_offset" } };
        for (String[] f : fields) if (p.has(f[0])) d.put(f[1], p.optString(f[0]));
        return null;
    }

    /** The answer's data is the unit's state after the change. */
    private static Object taiseia(JSONObject panel, JSONObject p) throws Exception {
        JSONObject d = device(panel, p.optString("device_id"));
        JSONObject st = d.optJSONObject("saanet_status");
        if (st == null) {
            st = new JSONObject().put("power", "0").put("mode", "0").put("fan_speed", "0").put("temperature", "25")
                    .put("room_temperature", "27").put("energy_used", "0");
            d.put("saanet_status", st);
        }
        if (p.has("mode")) st.put("mode", p.optString("mode"));
        if (p.has("temperature")) st.put("temperature", p.optString("temperature"));
        if (p.has("fan_speed")) st.put("fan_speed", p.optString("fan_speed"));
        st.put("power", "1");
        return new JSONObject(st.toString());
    }

    private static Object wssSet(JSONObject panel, JSONObject p) throws Exception {
        JSONObject d = device(panel, p.optString("device_sid"));
        for (int i = 1; i <= 4; i++) {
            String key = "sresp_button_" + i;
            if (p.has(key)) d.put(key, p.optString(key));
        }
        return null;
    }

    /**
     * Readings of one attribute, one an hour from start_date to end_date (not past now), at the
     * device's current value.
     */
    private static Object history(JSONObject panel, JSONObject p) throws Exception {
        JSONObject d = device(panel, p.optString("device_id"));
        String key;
        switch (p.optString("attribute")) {
            case "temperature": key = "status_temp"; break;
            case "humidity": key = "status_humi"; break;
            case "lux": key = "status_lux"; break;
            case "co2": key = "status_co2"; break;
            case "pm2_5": key = "status_pm2_5_ug_m3"; break;
            case "energy": key = "status_total_energy"; break;
            default: throw PortalServerStub.failure200("002", "Unknown attribute " + p.optString("attribute"));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date start = format.parse(p.getString("start_date"));
        Date end = format.parse(p.getString("end_date"));
        Date now = new Date();
        if (end.after(now)) end = now;
        JSONArray data = new JSONArray();
        String value = d.optString(key);
        if (value.isEmpty()) return data;
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        while (!c.getTime().after(end)) {
            data.put(new JSONObject().put("datetime", format.format(c.getTime())).put("value", value));
            c.add(Calendar.HOUR_OF_DAY, 1);
        }
        return data;
    }

    // ------------------------------------------------------------ rooms

    private static Object addRoom(JSONObject panel, JSONObject p) throws Exception {
        String name = p.optString("room_name");
        JSONArray rooms = list(panel, "rooms");
        if (name.isEmpty()) throw PortalServerStub.failure200("002", "A room needs a name");
        if (find(rooms, "room_name", name) != null) throw PortalServerStub.failure200("012", "The name exists");
        String id = nextId(rooms, "room_id");
        // The picture address is the stand-in's own (it answers no picture, so the app shows its placeholder).
        rooms.put(new JSONObject().put("room_id", id).put("room_name", name).put("img_url", "http://127.0.0.1:18080/v2/room/image?room_id=" + id));
        return new JSONObject().put("room_id", id);
    }

    private static Object renameRoom(JSONObject panel, JSONObject p) throws Exception {
        JSONObject room = room(panel, p.optString("room_id"));
        room.put("room_name", p.optString("room_name"));
        for (JSONObject d : devicesWith(panel, "room_id", room.getString("room_id"))) d.put("room_name", p.optString("room_name"));
        return null;
    }

    private static Object deleteRoom(JSONObject panel, JSONObject p) throws Exception {
        JSONObject room = room(panel, p.optString("room_id"));
        for (JSONObject d : devicesWith(panel, "room_id", room.getString("room_id"))) { d.remove("room_id"); d.remove("room_name"); }
        remove(list(panel, "rooms"), "room_id", room.getString("room_id"));
        return null;
    }

    /** device_id "sid1,sid2". */
    private static Object addRoomDevices(JSONObject panel, JSONObject p) throws Exception {
        JSONObject room = room(panel, p.optString("room_id"));
        for (String sid : p.optString("device_id").split(",")) {
            if (sid.isEmpty()) continue;
            device(panel, sid).put("room_id", room.getString("room_id")).put("room_name", room.getString("room_name"));
        }
        return null;
    }

    /** {old_room_id, target_room_id, device_id}. */
    private static Object moveRoomDevice(JSONObject panel, JSONObject p) throws Exception {
        JSONObject room = room(panel, p.optString("target_room_id"));
        device(panel, p.optString("device_id")).put("room_id", room.getString("room_id")).put("room_name", room.getString("room_name"));
        return null;
    }

    /** device_id "sid" (or "a,b"), or device_id[0], device_id[1] ... */
    private static Object removeRoomDevices(JSONObject panel, JSONObject p) throws Exception {
        room(panel, p.optString("room_id"));
        for (String sid : ids(p)) {
            JSONObject d = device(panel, sid);
            d.remove("room_id");
            d.remove("room_name");
        }
        return null;
    }

    // ------------------------------------------------------------ groups

    private static Object addGroup(JSONObject panel, JSONObject p) throws Exception {
        String name = p.optString("name");
        String type = p.optString("type");
        JSONArray groups = list(panel, "groups");
        if (name.isEmpty() || type.isEmpty()) throw PortalServerStub.failure200("002", "A group needs a name and a type");
        String id = nextId(groups, "tagGroup_id");
        groups.put(new JSONObject().put("tagGroup_id", id).put("tagGroup_name", name).put("tagGroup_type", type));
        return new JSONObject().put("tagGroup_id", id);
    }

    private static Object renameGroup(JSONObject panel, JSONObject p) throws Exception {
        group(panel, p.optString("tagGroup_id")).put("tagGroup_name", p.optString("name"));
        return null;
    }

    private static Object deleteGroup(JSONObject panel, JSONObject p) throws Exception {
        String id = group(panel, p.optString("tagGroup_id")).getString("tagGroup_id");
        for (JSONObject d : devicesWith(panel, "tag", id)) d.remove("tag");
        remove(list(panel, "groups"), "tagGroup_id", id);
        return null;
    }

    private static Object addGroupDevices(JSONObject panel, JSONObject p) throws Exception {
        String id = group(panel, p.optString("tagGroup_id")).getString("tagGroup_id");
        for (String sid : ids(p)) device(panel, sid).put("tag", id);
        return null;
    }

    private static Object removeGroupDevices(JSONObject panel, JSONObject p) throws Exception {
        group(panel, p.optString("tagGroup_id"));
        for (String sid : ids(p)) device(panel, sid).remove("tag");
        return null;
    }

    /**
     * {tagGroup_id, switch ("1" on, "0" off; shutters "1" up, "2" stop, "0" down), level, heat,
     * cool, mode, hue, saturation, ctemp}: applied to every member device.
     */
    private static Object groupControl(JSONObject panel, JSONObject p) throws Exception {
        JSONObject group = group(panel, p.optString("tagGroup_id"));
        String type = group.getString("tagGroup_type");
        String sw = p.optString("switch");
        for (JSONObject d : devicesWith(panel, "tag", group.getString("tagGroup_id"))) {
            switch (type) {
                case "shutter":
                    if (p.has("level") && !p.optString("level").isEmpty()) d.put("status_dim_level", p.optString("level"));
                    else if (sw.equals("1")) d.put("status_dim_level", "100");
                    else if (sw.equals("0")) d.put("status_dim_level", "0");
                    break;
                case "radiator":
                case "thermostat":
                    if (sw.equals("0")) {
                        d.put("thermo_mode", "0");
                    } else {
                        d.put("thermo_mode", p.has("mode") ? p.optString("mode") : "4");
                        if (p.has("heat")) d.put("thermo_setpoint", p.optString("heat"));
                        if (p.has("cool")) d.put("thermo_c_setpoint", p.optString("cool"));
                    }
                    break;
                default:
                    d.put("status_switch", sw.equals("0") ? OFF : ON);
                    if (p.has("level")) d.put("status_dim_level", p.optString("level"));
                    if (p.has("hue")) d.put("status_hue", p.optString("hue")).put("status_saturation", p.optString("saturation"));
                    if (p.has("ctemp")) d.put("status_ctemp", p.optString("ctemp"));
            }
        }
        return null;
    }

    // ------------------------------------------------------------ state helpers

    static JSONArray list(JSONObject panel, String key) throws JSONException {
        if (!panel.has(key)) panel.put(key, new JSONArray());
        return panel.getJSONArray(key);
    }

    static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (value.equals(array.getJSONObject(i).optString(key))) return array.getJSONObject(i);
        return null;
    }

    private static void remove(JSONArray array, String key, String value) throws JSONException {
        for (int i = array.length() - 1; i >= 0; i--) if (value.equals(array.getJSONObject(i).optString(key))) array.remove(i);
    }

    private static String nextId(JSONArray array, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < array.length(); i++) {
            try { max = Math.max(max, Integer.parseInt(array.getJSONObject(i).optString(key))); } catch (NumberFormatException ignored) { }
        }
        return String.valueOf(max + 1);
    }

    private static JSONObject device(JSONObject panel, String sid) throws Exception {
        JSONObject d = find(panel.getJSONArray("devices"), "device_id", sid);
        if (d == null) throw PortalServerStub.failure200("002", "No device " + sid);
        return d;
    }

    private static JSONObject room(JSONObject panel, String id) throws Exception {
        JSONObject r = find(list(panel, "rooms"), "room_id", id);
        if (r == null) throw PortalServerStub.failure200("002", "No room " + id);
        return r;
    }

    private static JSONObject group(JSONObject panel, String id) throws Exception {
        JSONObject g = find(list(panel, "groups"), "tagGroup_id", id);
        if (g == null) throw PortalServerStub.failure200("002", "No group " + id);
        return g;
    }

    private static List<JSONObject> devicesWith(JSONObject panel, String key, String value) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray devices = panel.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) if (value.equals(devices.getJSONObject(i).optString(key))) result.add(devices.getJSONObject(i));
        return result;
    }

    /** device_id as "a,b" or as device_id[0], device_id[1] ... */
    private static List<String> ids(JSONObject p) {
        List<String> ids = new ArrayList<>();
        for (String sid : p.optString("device_id").split(",")) if (!sid.isEmpty()) ids.add(sid);
        for (int i = 0; p.has("device_id[" + i + "]"); i++) ids.add(p.optString("device_id[" + i + "]"));
        return ids;
    }
}
