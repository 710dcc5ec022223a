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
