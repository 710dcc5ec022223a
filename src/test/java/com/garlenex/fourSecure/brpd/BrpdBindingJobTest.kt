package com.garlenex.fourSecure.brpd

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.brpd.BindingActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.drawerMenu.brpd.SampleGattAttributes
import com.garlenex.fourSecure.drawerMenu.brpd.VoipActivity
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import android.media.MediaPlayer
import java.util.UUID

/**
 * The bluetooth panic device: scan, pair, bind it to an RF zone, see it in the paired list, and a
 * panic press. The radio is Robolectric's Bluetooth (adapter, LE scanner, device, GATT); the test
 * plays the device's side: its advertisement, the bond, the GATT connection and the button.
 */
class BrpdBindingJobTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before
    fun phoneWithBluetooth() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // the phone plays any ring tone (one second long)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun pairAndBindAPanicDeviceThenPressIt() {
        val main = BrpdFlows.loginToMain("solo", "solo1234")
        BrpdFlows.tapDrawerRow(main, R.id.brpd)
        val brpdController = Robolectric.buildActivity(BRPDActivity::class.java,
            shadowOf(main).nextStartedActivity.also { assertEquals(BRPDActivity::class.java.name, it.component!!.className) }).setup()
        val brpd = brpdController.get()

        // the device advertises while the screen scans
        val device = adapter.getRemoteDevice("A4:C1:38:00:00:01")
        shadowOf(device).setName("BRPD-0001")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertTrue(Screen.waitUntil { scanner.scanCallbacks.isNotEmpty() })
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettingsAll, ScanResult(device, null, -50, 0L)) }
        val scanList = brpd.findViewById<RecyclerView>(R.id.scan_recycler_view)
        assertTrue(Screen.waitUntil { scanList.childCount == 1 })
        assertTrue(Screen.texts(brpd).contains("BRPD-0001"))

        // tap it: the phone asks to bond; the device accepts and the service connects to it
        val service = Robolectric.setupService(BluetoothLeService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java), service.onBind(null))
        scanList.getChildAt(0).performClick()
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        assertTrue(Screen.waitUntil { shadowOf(device).bluetoothGatts.isNotEmpty() })
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

        // the server gives the device a SIP account; the success dialog leads to the zone binding
        assertTrue(Screen.waitUntil { service.getmSipAccount() == "brpda4c138000001" })
        assertTrue(Screen.waitUntil { latestDialog().isShowing })
        latestDialog().findViewById<android.view.View>(R.id.ok_button).performClick()
        val binding = BrpdFlows.next(brpd, BindingActivity::class.java)

        // "+" and an RF id of 10 characters binds the device to that zone
        binding.findViewById<android.view.View>(R.id.binding_other).performClick()
        val rfDialog = latestDialog() as AlertDialog
        rfDialog.findViewById<EditText>(R.id.device_id_edit_text)!!.setText("ABCDEFG123")
        rfDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.waitUntil { binding.isFinishing })
        assertEquals("ABCDEFG123", server.panel("00:1D:94:0A:00:02").getJSONArray("rf_bindings").getString(0))
        val bind = BRPDDatabaseHandler(app).getBindByMac(GlobalInfo.sMacID, GlobalInfo.sUserID, device.address)!!
        assertEquals("RF:abcdefg0", bind.device_id)

        // back on the BRPD screen the device is in the paired list
        brpdController.pause().resume()
        assertTrue(Screen.waitUntil { Screen.texts(brpd).contains("BRPD-0001") && brpd.findViewById<RecyclerView>(R.id.paired_recycler_view).childCount == 1 })

        // a press of the button: the emergency is reported for the bound zone and the VoIP call starts
        val gatt = shadowOf(device).bluetoothGatts.last()
        val button = BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.BRPD_BUTTON), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, button, byteArrayOf(1))
        assertTrue(Screen.waitUntil { server.panel("00:1D:94:0A:00:02").optJSONArray("reported_events")?.length() == 1 })
        val event = server.panel("00:1D:94:0A:00:02").getJSONArray("reported_events").getJSONObject(0)
        assertEquals("1101", event.getString("cid"))
        assertEquals("RF:abcdefg0", event.getString("device_id"))
        val call = shadowOf(app).nextStartedActivity
        assertEquals(VoipActivity::class.java.name, call.component!!.className)
        assertEquals(device.address, call.getStringExtra("mac"))

        // the call screen dials an operator of the account's call list; hanging up is reported too
        val voip = Flows.start(call)
        assertTrue(Screen.waitUntil { BluetoothLeService.getCore().callsNb == 1 })
        assertTrue(BluetoothLeService.getCore().currentCall.remoteAddress.asStringUriOnly().startsWith("sip:operator"))
        assertTrue("ring tone plays while connecting", ReflectionHelpers.getField<MediaPlayer>(voip, "mWarningPlayer").isPlaying)
        voip.findViewById<android.view.View>(R.id.hangup_button).performClick()
        assertTrue(voip.isFinishing)
        assertEquals(0, BluetoothLeService.getCore().callsNb)
        assertTrue(Screen.waitUntil { server.panel("00:1D:94:0A:00:02").getJSONArray("reported_events").length() == 2 })
        assertEquals("1993", server.panel("00:1D:94:0A:00:02").getJSONArray("reported_events").getJSONObject(1).getString("cid"))
    }

    companion object {
        private const val ScanSettingsAll = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES
    }
}
