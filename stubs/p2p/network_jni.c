/*
 * Stand-in for the P2P SDK's native library libnetwork_jni.so (not served). It carries only the
 * JNI function the app calls, tw.com.climax.icemedia2.network.p2p_init_globals(), which sets up
 * the library's global state: here, a once-only initialised flag. The build compiles this file
 * with gcc into ${project.build.directory}/native/libnetwork_jni.so.
 */
#include <jni.h>

static int p2p_globals_initialized = 0;

JNIEXPORT void JNICALL
Java_tw_com_climax_icemedia2_network_p2p_1init_1globals(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    if (!p2p_globals_initialized) {
        p2p_globals_initialized = 1;
    }
}

/*
 * p2p_channel_open(peerId, kind): the real library negotiates a channel to the camera through
 * the STUN/relay servers. This stand-in has no network stack and no camera, so no peer is ever
 * reachable: it answers -1 (ERROR_PEER_UNREACHABLE), as the library does when the camera does
 * not answer. Globals must have been set up first (-2 otherwise).
 */
JNIEXPORT jint JNICALL
Java_tw_com_climax_icemedia2_network_p2p_1channel_1open(JNIEnv *env, jclass cls, jstring peerId, jint kind)
{
    (void) env;
    (void) cls;
    (void) peerId;
    (void) kind;
    if (!p2p_globals_initialized) {
        return -2;
    }
    return -1;
}

/* p2p_channel_close(channel): no channel is ever open here, so there is nothing to release. */
JNIEXPORT void JNICALL
Java_tw_com_climax_icemedia2_network_p2p_1channel_1close(JNIEnv *env, jclass cls, jint channel)
{
    (void) env;
    (void) cls;
    (void) channel;
}
