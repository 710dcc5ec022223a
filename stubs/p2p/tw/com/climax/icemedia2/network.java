// Stand-in for the P2P SDK's JNI class tw.com.climax.icemedia2.network (the camera P2P library,
// not served). Only the members the app calls; its native side is stubs/p2p/network_jni.c, built
// into libnetwork_jni.so during the build.
package tw.com.climax.icemedia2;

public class network {

    /** Channel kinds for p2p_channel_open. */
    public static final int CHANNEL_P2P = 0;
    public static final int CHANNEL_RELAY_MJPEG = 1;

    /** p2p_channel_open answer: the camera (peer) could not be reached. */
    public static final int ERROR_PEER_UNREACHABLE = -1;

    /** Sets up the library's global state; needs libnetwork_jni loaded first. */
    public static native void p2p_init_globals();

    /**
     * Opens a media channel to the camera with the given id (its MAC): kind CHANNEL_P2P for the
     * ICE video/audio session, CHANNEL_RELAY_MJPEG for the relayed preview. Answers the channel
     * number (0 or more), or a negative error such as ERROR_PEER_UNREACHABLE.
     */
    public static native int p2p_channel_open(String peerId, int kind);

    /** Closes a channel that p2p_channel_open answered. */
    public static native void p2p_channel_close(int channel);
}
