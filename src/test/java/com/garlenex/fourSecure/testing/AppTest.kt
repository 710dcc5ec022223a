package com.garlenex.fourSecure.testing

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.stub.CameraApStub
import com.garlenex.fourSecure.stub.PortalServerStub
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part for every job test: the portal stand-in on 127.0.0.1:18080 (base_url), a camera's
 * access point on 18082 (vdp_base_url; once set up, the camera registers with that portal), a device ANDROID_ID (the key of the stored credentials),
 * and a fresh process for the next test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: PortalServerStub
    protected lateinit var cameraAp: CameraApStub

    @Before
    fun startHost() {
        server = PortalServerStub()
        server.start(PORT)
        cameraAp = CameraApStub(server)
        cameraAp.start(CAMERA_AP_PORT)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    @After
    fun stopHost() {
        Flows.endScreens()
        server.stop()
        cameraAp.stop()
        resetProcess()
    }

    companion object {
        const val PORT = 18080
        const val CAMERA_AP_PORT = 18082

        /**
         * What a new process would start without: LeakCanary's one-install-per-process static, and
         * the token-expiry listeners of screens left open (their polls would log the next test out).
         */
        fun resetProcess() {
            CommandFragment.clearTokenExpirationListener()
            ReflectionHelpers.setStaticField(
                Class.forName("com.squareup.leakcanary.internal.LeakCanaryInternals"), "installedRefWatcher", null)
        }
    }
}
