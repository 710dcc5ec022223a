package com.garlenex.fourSecure.login.biometric

import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class BiometricLoginJobTest : AppTest() {
    /**
     * Quick login is on for a bound user. Robolectric's BiometricManager answers as a device with
     * hardware, so the prompt is asked for, but no finger ever confirms the user: nothing is sent.
     */
    @Test
    fun quickLoginSendsNothingUntilTheDeviceConfirmsTheUser() {
        val prefs = SharedPreferencesHelper(RuntimeEnvironment.getApplication())
        prefs.putIsBioLoginActived(true)
        prefs.putLoginType(1)
        prefs.putFingerprintBindingUser("demo".encryptedWithAES128()!!)
        val login = Flows.launch()
        Screen.waitUntil(500) { false }
        assertFalse(server.requests().contains("POST auth/login"))
        assertFalse(Flows.startedScreen(login) != null)
    }
}
