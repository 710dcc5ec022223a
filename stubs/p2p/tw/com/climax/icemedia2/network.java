// Stand-in for the P2P SDK's JNI class tw.com.climax.icemedia2.network (the camera P2P library,
// not served). Only the member the app calls; its native side is stubs/p2p/network_jni.c, built
// into libnetwork_jni.so during the build.
package tw.com.climax.icemedia2;

public class network {

    /** Sets up the library's global state; needs libnetwork_jni loaded first. */
    public static native void p2p_init_globals();
}
