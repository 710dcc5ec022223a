/*
 * Stand-in for the P2P SDK's native library libnetwork_jni.so (not served). It carries the JNI
 * functions of tw.com.climax.icemedia2.network: p2p_init_globals(), which sets up the library's
 * global state (a once-only initialised flag and an empty channel table), and the channel
 * table behind p2p_channel_open / p2p_channel_close. The build compiles this file with gcc
 * into ${project.build.directory}/native/libnetwork_jni.so.
 */
#include <jni.h>
#include <pthread.h>

#define MAX_CHANNELS 16

static int p2p_globals_initialized = 0;
static int channel_open[MAX_CHANNELS];
static pthread_mutex_t channel_lock = PTHREAD_MUTEX_INITIALIZER;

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
 * p2p_channel_reserve(peerId, kind, reachable): the Java side has asked the camera's server
 * whether the peer is online. A reachable peer gets the lowest free channel number; -1
 * (ERROR_PEER_UNREACHABLE) when it is not reachable, -2 before p2p_init_globals, -3 when all
 * channels are open.
 */
JNIEXPORT jint JNICALL
Java_tw_com_climax_icemedia2_network_p2p_1channel_1reserve(JNIEnv *env, jclass cls, jstring peerId, jint kind, jboolean reachable)
{
    int channel = -3;
    (void) env;
    (void) cls;
    (void) peerId;
    (void) kind;
    if (!p2p_globals_initialized) {
        return -2;
    }
    if (!reachable) {
        return -1;
    }
    pthread_mutex_lock(&channel_lock);
    for (int i = 0; i < MAX_CHANNELS; i++) {
        if (!channel_open[i]) {
            channel_open[i] = 1;
            channel = i;
            break;
        }
    }
    pthread_mutex_unlock(&channel_lock);
    return channel;
}

/* p2p_channel_close(channel): frees a channel that p2p_channel_reserve gave out. */
JNIEXPORT void JNICALL
Java_tw_com_climax_icemedia2_network_p2p_1channel_1close(JNIEnv *env, jclass cls, jint channel)
{
    (void) env;
    (void) cls;
    if (channel < 0 || channel >= MAX_CHANNELS) {
        return;
    }
    pthread_mutex_lock(&channel_lock);
    channel_open[channel] = 0;
    pthread_mutex_unlock(&channel_lock);
}
