/*
 * Runs a firmware update for a paired panic device from start to finish. Bluetooth LE is switched
 * on in the emulated device, the test logs in, and a paired-device record is written to the local
 * database. It then goes from the drawer row through the paired list and the device screen to the
 * update screen. The test checks two things: the update screen gets a firmware URL made from the
 * server's base URL, and after the download the transfer fragment is given a local file path whose
 * file is 4096 bytes long.
 */
package com.garlenex.fourSecure.brpd

import android.content.Context
import android.content.pm.PackageManager
import android.bluetooth.BluetoothManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.brpd.UnpairActivity
import com.garlenex.fourSecure.drawerMenu.brpd.ota.FirmwareUpdateActivity
import com.garlenex.fourSecure.drawerMenu.brpd.ota.OADFragment
import androidx.fragment.app.FragmentActivity
import java.io.File
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FirmwareUpdateJobTest : AppTest() {

    @Test
    fun updateOfAPairedPanicDeviceStartsWithTheServersFirmware() {
        val app = RuntimeEnvironment.getApplication()
        // Bluetooth LE support and an enabled adapter are set before login, so they already hold
        // for every activity that is started later.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        // The bind record below is built from GlobalInfo.sMacID and GlobalInfo.sUserID as they are
        // after this login, so the write has to come after it.
        val main = BrpdFlows.loginToMain("solo", "solo1234")
        // a device paired earlier on this phone
        BRPDDatabaseHandler(app).addBind(BRPDBindData(GlobalInfo.sMacID, GlobalInfo.sUserID, "A4:C1:38:00:00:01", "BRPD-0001", "RF:abcdefg0", 0))

        BrpdFlows.tapDrawerRow(main, R.id.brpd)
        val brpd = BrpdFlows.next(main, BRPDActivity::class.java)
        val paired = brpd.findViewById<RecyclerView>(R.id.paired_recycler_view)
        // Exactly one paired record was stored, so the list should show one row, and tapping child
        // 0 opens that device's screen.
        assertTrue(Screen.waitUntil { paired.childCount == 1 })
        paired.getChildAt(0).performClick()
        val device = BrpdFlows.next(brpd, UnpairActivity::class.java)
        device.findViewById<View>(R.id.update_button).performClick()

        // peek waits until a start is queued without consuming it, so next() below can still find
        // the update screen among the queued starts.
        assertTrue(Screen.waitUntil { shadowOf(device).peekNextStartedActivity() != null })
        // a moment away from the screen while the file comes down (the stand-in holds it back) doesn't stop the download
        val update = synchronized(server) { BrpdFlows.next(device, FirmwareUpdateActivity::class.java).also { Flows.comeBack(it) } }
        // The whole URL extra is compared: the server's base URL followed by the firmware file's
        // static path.
        assertEquals(server.baseUrl() + "static/brpd_fw_1.0.4.bin", update.intent.getStringExtra(FirmwareUpdateActivity.EXTRA_KEY_FIRMWARE_URL))
        // the file comes down and the transfer step takes it over
        assertTrue(Screen.waitUntil { (update as FragmentActivity).supportFragmentManager.fragments.any { it is OADFragment } })
        // The path is read from the fragment's arguments, so the length check reads the exact file
        // that the transfer step was given.
        val file = update.supportFragmentManager.fragments.first { it is OADFragment }.requireArguments().getString(FirmwareUpdateActivity.EXTRA_KEY_FILE_PATH)
        assertEquals(4096L, File(file!!).length())
    }
}
