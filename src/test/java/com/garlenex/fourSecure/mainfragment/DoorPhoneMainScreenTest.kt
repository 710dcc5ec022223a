package com.garlenex.fourSecure.mainfragment

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in user door: one video door phone panel (XML version 6, "Front door") with its door
 * phone camera and events. On such a panel the camera's cell is named after the panel.
 */
class DoorPhoneMainScreenTest : AppTest() {

    /** Logs in as door: the door phone main screen, once its home tab lists the door phone camera. */
    private fun openDoorPhoneScreen(): Activity {
        // The user allowed the microphone earlier (the camera views ask for it for talk-back).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val main = Flows.login("door", "door1234")
        val failed = main.getString(R.string.v2_p2p_channel_creation_failed)
        assertTrue(Screen.texts(main).toString(), Screen.waitUntil(20_000) {
            val cell = main.findViewById<View>(R.id.cam1)
            cell?.isShown == true && Screen.texts(main).contains(failed) && cell.findViewById<TextView>(R.id.name_text_view).text == "Front door"
        })
        return main
    }

    @Test
    fun loginOpensTheDoorPhoneScreenWhoseHomeTabListsTheDoorPhone() {
        val main = openDoorPhoneScreen()
        assertTrue((main as AppCompatActivity).supportFragmentManager.fragments.any { it is FourDoorClimaxMainFragment })
        assertTrue(Screen.texts(main).contains(main.getString(R.string.v2_de_type_video_door_phone)))
    }

    @Test
    fun eventsTabListsThePanelsEvents() {
        val main = openDoorPhoneScreen()
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertTrue(Screen.texts(main).toString(), Screen.waitUntil { Screen.texts(main).containsAll(listOf("Door phone call", "Disarmed")) })
    }
}
