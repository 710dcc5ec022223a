// Stand-in for the P2P SDK's JNI class tw.com.climax.icemedia2.network (the camera P2P library,
// not served). Only the members the app calls; its native side is stubs/p2p/network_jni.c, built
// into libnetwork_jni.so during the build. The real library sets a channel up through the
// server the camera is registered with; this one asks that server (the portal the app hands it,
// GET ipcam/device with the session's token) whether the camera is online, and opens a channel
// that carries no picture to a camera that is, and none to one that is not.
package tw.com.climax.icemedia2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class network {

    /** Channel kinds for p2p_channel_open. */
    public static final int CHANNEL_P2P = 0;
    public static final int CHANNEL_RELAY_MJPEG = 1;

    /** p2p_channel_open answer: the camera (peer) could not be reached. */
    public static final int ERROR_PEER_UNREACHABLE = -1;

    /** Sets up the library's global state; needs libnetwork_jni loaded first. */
    public static native void p2p_init_globals();

    /**
     * Opens a media channel to the camera with the given id (its MAC), registered with the server
     * at serverUrl (the session's token authenticates): kind CHANNEL_P2P for the ICE video/audio
     * session, CHANNEL_RELAY_MJPEG for the relayed preview. Blocks while it negotiates; answers
     * the channel number (0 or more), or a negative error such as ERROR_PEER_UNREACHABLE.
     */
    public static int p2p_channel_open(String serverUrl, String token, String peerId, int kind) {
        return p2p_channel_reserve(peerId, kind, peerOnline(serverUrl, token, peerId));
    }

    /** Closes a channel that p2p_channel_open answered. */
    public static native void p2p_channel_close(int channel);

    /** The native channel table: a free channel for a reachable peer, else a negative error. */
    private static native int p2p_channel_reserve(String peerId, int kind, boolean reachable);

    private static boolean peerOnline(String serverUrl, String token, String peerId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + "ipcam/device?ipcam_mac="
                    + URLEncoder.encode(peerId, "UTF-8")).openConnection();
            c.setRequestProperty("token", token);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            JSONArray cams = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).optJSONArray("data");
            return cams != null && cams.length() > 0 && "1".equals(cams.getJSONObject(0).optString("online"));
        } catch (Exception e) {
            return false;
        }
    }
}
