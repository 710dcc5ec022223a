package com.garlenex.fourSecure.testing

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.stub.PortalServerStub
import com.squareup.leakcanary.RefWatcher
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part for every job test: the portal stand-in on 127.0.0.1:18080 (base_url), a device
 * ANDROID_ID (the key of the stored credentials), and a fresh process for the next test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: PortalServerStub

    @Before
    fun startHost() {
        server = PortalServerStub()
        server.start(PORT)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // LeakCanary's heap analysis needs the old support library, which is not here: the
        // fragments the phone app hands it (BaseFragment) go to its disabled watcher.
        (RuntimeEnvironment.getApplication() as? MyApplication)?.let { ReflectionHelpers.setField(it, "mRefWatcher", RefWatcher.DISABLED) }
    }

    @After
    fun stopHost() {
        Flows.endScreens()
        server.stop()
        resetProcess()
    }

    companion object {
        const val PORT = 18080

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
