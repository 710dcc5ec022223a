package com.garlenex.fourSecure.stub;

// Camera routes of the portal server stand-in (IPCAM_* and the
// DAHUA_* / HIKVISION_* reads the camera tab sends; SET_DEVICES_POST is DrawerRoutes', the
// PANEL_DEVICE delete HaRoutes'). Cameras are panel
// devices of type device_type.ipcam / vdp / vdp3 in seed.json; their settings (door_lock_list,
// rolling_door_list, timezone, motion regions, loop_record, recordings) are kept on the device
// record, so a change shows in the next read. A camera record's "online" ("1") tells whether the
// camera is connected: commands that need the camera itself (snapshot, record, siren, night mode,
// talk, playback control, export) are taken for an online camera and answer the "camera is not
// connected" failure for any other (the P2P stand-in asks ipcam/device the same). Dahua and
// Hikvision cameras carry their cloud records ("dahua", "hikvision", is_cloud_registered); the
// account's EZVIZ cameras are the panel's "ezviz_cams", and "hikvision_cloud" lists the serials
// registered with the Hikvision cloud.

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CamRoutes {
    static final String CODE_NOT_CONNECTED = "052";
    private static final String[] CAM_TYPES = {"device_type.ipcam", "device_type.vdp", "device_type.vdp3"};
    private static final String[] SETTING_KEYS = {"door_lock_list", "rolling_door_list", "mdup", "motion_enable"};

    private CamRoutes() {
    }

    static void register(PortalServerStub s) {
        s.panelRoute("GET ipcam/device", CamRoutes::cameraSettings);
        s.panelRoute("POST ipcam/setting", CamRoutes::setCameraSettings);
        s.panelRoute("POST ipcam/time_zone", (panel, p) -> { camera(panel, p).put("timezone", p.optString("timezone")); return null; });
        s.panelRoute("POST ipcam/loop_record", (panel, p) -> { camera(panel, p).put("loop_record", p.optString("loop_record")); return null; });
        s.panelRoute("POST ipcam/recorded_video_list", CamRoutes::recordings);
        s.panelRoute("POST ipcam/hangup", (panel, p) -> { camera(panel, p); return null; });
        for (String needsCamera : new String[] {"POST ipcam/media/img", "POST ipcam/media/video", "POST ipcam/beep",
                "POST ipcam/night_mode", "POST ipcam/answer", "POST ipcam/speak_op",
                "POST ipcam/p2p_recorded_video_control", "POST ipcam/export_record_video"}) {
            s.panelRoute(needsCamera, CamRoutes::toCamera);
        }
        s.panelRoute("GET hikvision/ezviz_list", (panel, p) -> panel.optJSONArray("ezviz_cams") != null ? panel.getJSONArray("ezviz_cams") : new JSONArray());
        s.panelRoute("GET hikvision/snapshot", CamRoutes::notConnected);
        s.panelRoute("GET dahua/snapshot", CamRoutes::notConnected);
        s.panelRoute("GET dahua/token", (panel, p) -> new JSONObject().put("accessToken", "dahua-" + panel.getString("mac")));
        s.panelRoute("GET hikvision/user_token", (panel, p) -> new JSONObject().put("accessToken", "ezviz-" + panel.getString("mac"))
                .put("areaDomain", "").put("appKey", ""));
        s.panelRoute("DELETE hikvision/register", CamRoutes::unregisterHikvision);
        s.panelRoute("DELETE dahua/device", (panel, p) -> { dahuaCamera(panel, p).put("is_cloud_registered", "0").remove("dahua"); return null; });
        s.panelRoute("GET dahua/online", CamRoutes::dahuaOnline);
        s.panelRoute("POST dahua/register", CamRoutes::registerDahua);
    }

    /** {ipcam_mac?}: the settings of that camera, or of every camera, as an array. */
    private static Object cameraSettings(JSONObject panel, JSONObject p) throws Exception {
        String mac = p.optString("ipcam_mac");
        JSONArray out = new JSONArray();
        JSONArray devices = panel.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (!isCamera(d) || (!mac.isEmpty() && !mac.equals(d.getString("device_id")))) continue;
            JSONObject settings = new JSONObject().put("ipcam_mac", d.getString("device_id"))
                    .put("timezone", d.optString("timezone"))
                    .put("door_lock_list", d.optString("door_lock_list"))
                    .put("rolling_door_list", d.optString("rolling_door_list"))
                    .put("loop_record", d.optString("loop_record", "0"))
                    .put("online", d.optString("online", "0"));
            for (Iterator<String> k = d.keys(); k.hasNext(); ) {
                String key = k.next();
                if (key.startsWith("region_") || key.equals("mdup") || key.equals("motion_enable")) settings.put(key, d.get(key));
            }
            out.put(settings);
        }
        if (!mac.isEmpty() && out.length() == 0) throw PortalServerStub.failure200("009", "No camera " + mac);
        return out;
    }

    /** {ipcam_mac, door_lock_list | rolling_door_list | mdup, motion_enable, region_N_*}. */
    private static Object setCameraSettings(JSONObject panel, JSONObject p) throws Exception {
        JSONObject cam = camera(panel, p);
        for (String key : SETTING_KEYS) {
            if (p.has(key)) cam.put(key, p.getString(key));
        }
        for (Iterator<String> k = p.keys(); k.hasNext(); ) {
            String key = k.next();
            if (key.matches("region_[01]_(enable|x|y|w|h|threshold)")) cam.put(key, p.getString(key));
        }
        return null;
    }

    /**
     * {ipcam_mac}: the camera's SD-card recordings, kept as seconds before now
     * ("recordings": [{"from_s_ago", "to_s_ago"}]) and answered as UTC "yyyy-MM-dd HH-mm-ss".
     */
    private static Object recordings(JSONObject panel, JSONObject p) throws Exception {
        JSONObject cam = camera(panel, p);
        if (!"1".equals(cam.optString("loop_record"))) throw PortalServerStub.failure200("510", "SD-card recording is off");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        JSONArray video = new JSONArray();
        JSONArray recs = cam.optJSONArray("recordings");
        for (int i = 0; recs != null && i < recs.length(); i++) {
            JSONObject r = recs.getJSONObject(i);
            video.put(new JSONObject()
                    .put("begin", utc.format(new Date(now - r.getLong("from_s_ago") * 1000)))
                    .put("end", utc.format(new Date(now - r.getLong("to_s_ago") * 1000))));
        }
        return new JSONObject().put("video", video).put("timezone", cam.optString("timezone"));
    }

    /** {ipcam_mac, ...}: what the camera itself carries out, taken while it is online. */
    private static Object toCamera(JSONObject panel, JSONObject p) throws Exception {
        if (!"1".equals(camera(panel, p).optString("online"))) return notConnected(panel, p);
        return null;
    }

    /** {deviceSerial}: removes the camera from the account's Hikvision (EZVIZ) cloud. */
    private static Object unregisterHikvision(JSONObject panel, JSONObject p) throws Exception {
        String serial = p.optString("deviceSerial");
        JSONArray ezviz = panel.optJSONArray("ezviz_cams");
        for (int i = 0; ezviz != null && i < ezviz.length(); i++) {
            if (ezviz.getJSONObject(i).getString("device_serial").equals(serial)) {
                ezviz.remove(i);
                return null;
            }
        }
        JSONArray cloud = panel.optJSONArray("hikvision_cloud");
        for (int i = 0; cloud != null && i < cloud.length(); i++) {
            if (cloud.getString(i).equals(serial)) {
                cloud.remove(i);
                return null;
            }
        }
        throw PortalServerStub.failure200("009", "No Hikvision camera " + serial);
    }

    /** {device_id}: the Dahua camera's cloud status, "onLine" and its channels. */
    private static Object dahuaOnline(JSONObject panel, JSONObject p) throws Exception {
        JSONObject dahua = dahuaCamera(panel, p).optJSONObject("dahua");
        String online = dahua == null ? "0" : dahua.optString("status", "0");
        JSONArray channels = new JSONArray();
        JSONArray known = dahua == null ? null : dahua.optJSONArray("channels");
        for (int i = 0; known != null && i < known.length(); i++) {
            JSONObject c = known.getJSONObject(i);
            channels.put(new JSONObject().put("channelId", c.optString("channelId")).put("onLine", c.optString("channelOnline")));
        }
        return new JSONObject().put("onLine", online).put("channels", channels);
    }

    /** {device_id, code}: binds the panel's Dahua camera to the cloud account (022 once it is). */
    private static Object registerDahua(JSONObject panel, JSONObject p) throws Exception {
        JSONObject d = dahuaCamera(panel, p);
        if ("1".equals(d.optString("is_cloud_registered"))) throw PortalServerStub.failure200("022", "The device is already registered");
        String id = p.optString("device_id");
        JSONArray channels = new JSONArray().put(new JSONObject().put("channelId", "0").put("channelName", d.getString("name")).put("channelOnline", "1"));
        d.put("is_cloud_registered", "1").put("dahua", new JSONObject().put("device_id", id).put("name", d.getString("name"))
                .put("status", "1").put("channel_num", "1").put("channels", channels));
        return null;
    }

    /** The panel's Dahua camera with this cloud id (its sid is "DH:" + device_id). */
    private static JSONObject dahuaCamera(JSONObject panel, JSONObject p) throws Exception {
        return device(panel, "DH:" + p.optString("device_id"));
    }

    private static Object notConnected(JSONObject panel, JSONObject p) throws Exception {
        String id = p.has("ipcam_mac") ? p.optString("ipcam_mac") : p.has("device_sid") ? p.optString("device_sid")
                : p.optString("device_id", p.optString("deviceSerial"));
        throw PortalServerStub.failure200(CODE_NOT_CONNECTED, "The camera " + id + " is not connected");
    }

    private static JSONObject camera(JSONObject panel, JSONObject p) throws Exception {
        JSONObject d = device(panel, p.optString("ipcam_mac"));
        if (!isCamera(d)) throw PortalServerStub.failure200("009", "No camera " + p.optString("ipcam_mac"));
        return d;
    }

    private static JSONObject device(JSONObject panel, String sid) throws Exception {
        JSONArray devices = panel.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (d.getString("device_id").equals(sid)) return d;
        }
        throw PortalServerStub.failure200("009", "No device " + sid);
    }

    private static boolean isCamera(JSONObject d) throws JSONException {
        String type = d.getString("type");
        for (String t : CAM_TYPES) if (t.equals(type)) return true;
        return false;
    }
}
