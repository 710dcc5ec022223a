package com.garlenex.fourSecure

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.squareup.leakcanary.DisplayLeakService
import com.squareup.leakcanary.internal.HeapAnalyzerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** LeakCanary, as MyApplication installs it: a screen still held after it is destroyed is found, analysed and reported. */
class LeakWatchJobTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private var held: Activity? = null

    /** Runs the next service the app starts, which must be [cls], as the system would. */
    private fun runStartedService(cls: Class<out Service>) {
        var intent: Intent? = null
        assertTrue(Screen.waitUntil(20_000) { intent = shadowOf(app).nextStartedService; intent != null })
        assertEquals(cls.name, intent!!.component!!.className)
        Robolectric.buildService(cls, intent).create().startCommand(0, 1)
    }

    @Test
    fun aScreenHeldAfterItIsDestroyedIsReportedAsALeak() {
        held = Flows.login("solo", "solo1234")
        Flows.endScreens()
        // past LeakCanary's 5 s watch delay: the screen is still held, so its heap is dumped and analysed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        runStartedService(HeapAnalyzerService::class.java)
        runStartedService(DisplayLeakService::class.java)
        // Robolectric writes no heap dump, so the analysis that LeakCanary reports is a failed one
        val failed = app.getString(com.squareup.leakcanary.R.string.leak_canary_analysis_failed)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(Screen.waitUntil { notifications.allNotifications.any { shadowOf(it).contentTitle == failed } })
    }
}
