/*
 * Scans for Bluetooth LE devices whose name starts with "BRPD-", lists them next to the bindings
 * already stored in BRPDDatabaseHandler, and pairs the one the user picks. A scan result moves
 * through leScanCallback into mScanDevices and its adapter. bond() starts pairing, and
 * mBondBroadcastReceiver waits for BOND_BONDED, then binds BluetoothLeService and connects to
 * mBlueDevice. mGattUpdateReceiver handles the connected broadcast: it registers the device MAC
 * over REST and opens the success dialog, which leads to BindingActivity or a direct database
 * insert. The bond receiver is registered in onCreateView and removed in onDestroy, while the GATT
 * receiver is only active between onResume and onPause.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONObject

/**
 * Built on PollingCommandFragment, which supplies sendRESTCommand and the mDialogs list used
 * further down.
 */
class BRPDFragment : PollingCommandFragment() {

    //view
    private lateinit var mScanIcon: ImageView
    /**
     * updatePairedList toggles these two blocks so that only one shows: the paired block when the
     * database holds bindings for the current panel and user, the scan block otherwise.
     */
    private lateinit var mPairBlock: View
    private lateinit var mScanBlock: View
    /**
     * Holds the "send pairing request" prompt set by initScanDeviceList until the first matching
     * scan hit replaces it with the "tap available to continue" prompt.
     */
    internal lateinit var mPairDescriptionTextView: TextView
    private lateinit var mScanRecycler: RecyclerView
    private lateinit var mPairRecycler: RecyclerView
    private lateinit var mScanIndicator: ProgressBar

    /**
     * Each adapter keeps a reference to a list rather than a copy, so the list must be handed over
     * with setData and the adapter then notified.
     */
    private lateinit var mPairAdapter: pairDeviceListAdapter
    internal lateinit var mScanAdapter: leDeviceListAdapter
    /**
     * Stops scanLeDevice(true) from starting a second scan. It is cleared by the scan timeout, by
     * bond(), by stopScan(), by the BOND_BONDED branch and by scanLeDevice(false).
     */
    private var mScanning: Boolean = false
    /**
     * Created in onCreateView on the main thread, and used to post the timeout that ends each
     * scan.
     */
    private var mHandler:Handler? = null
    /**
     * Stays null until onCreateView assigns it, which is why every start and clear of the
     * animation is guarded.
     */
    private var loadingAnimation: RotateAnimation? = null


    //Value define
    internal var mPairDevices: ArrayList<BRPDBindData> = ArrayList()
    /**
     * This one instance is shared with mScanAdapter and is only cleared and appended in place.
     */
    internal val mScanDevices = ArrayList<BluetoothDevice>()
    private var btScanner: BluetoothLeScanner? = null

    /**
     * Scan length in milliseconds: 15000 ms is 15 seconds.
     */
    private val SCAN_PERIOD: Long = 15000
    private val PERMISSION_REQUEST_COARSE_LOCATION: Int = 1
    private val PERMISSIONS_REQUEST_LOCATION: Int = 2
    private val PERMISSION_REQUEST_CALL_PHONE: Int = 3

    /**
     * Rebuilt by displayGattServices with one inner list of characteristics per service, in the
     * same order as the services.
     */
    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()
    /**
     * Keys of the name/UUID maps that displayGattServices builds for each service and
     * characteristic.
     */
    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"
    private val SHARED_PREFERENCES:String = "brpdsharedpreferences"
    private val SAVEUSERINFO:String= "save_user_id"

    /**
     * Null when the device has no Bluetooth adapter, in which case onCreateView finishes the
     * activity.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Tells whether mServiceConnection is bound. It decides whether a bonded device is connected
     * directly or the service is bound first, and whether onDestroy must unbind.
     */
    private var mServiceBind: Boolean = false
    internal var mBluetoothLeService: BluetoothLeService? = null
    /**
     * The device from the latest bond broadcast whose name starts with "BRPD-". Its address drives
     * the GATT connect, the database lookup and the dialog extras.
     */
    internal var mBlueDevice: BluetoothDevice? = null
    /**
     * Set true on the GATT connected broadcast and false on the disconnected one.
     */
    internal var mConnected: Boolean = false
    private var mNotifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Binding is only started from the BOND_BONDED branch, after mBlueDevice has been assigned, so
     * mBlueDevice is set here when the service arrives.
     */
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mServiceBind = true
            // Assumes the binder returned by BluetoothLeService is its LocalBinder.
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).getService()
            // The connect is only tried when initialize() returns true; otherwise the service
            // stays bound and nothing connects.
            if (mBluetoothLeService!!.initialize()) {
                mBluetoothLeService!!.connect(mBlueDevice!!.address)
            }
        }

        // Clears both fields so the next BOND_BONDED event binds the service again instead of
        // calling a stale reference.
        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
            mServiceBind = false
        }
    }

    // Device scan callback.
    private val leScanCallback = object : ScanCallback() {
        // Runs on the UI thread because it changes mScanDevices, the adapter and a TextView. A
        // device is added only if it has a "BRPD-" name and its MAC is in neither the paired list
        // nor the scan list.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            activity?.runOnUiThread {
                if (result.device != null) {
                    val device = result.device
                    val deviceName = device.name
                    // The prefix match is case-sensitive: "BRPD-01" passes, while "brpd-01" and
                    // devices with a null or empty name are skipped.
                    if ((deviceName != null) && (deviceName.isNotEmpty()) && deviceName.startsWith("BRPD-")) {
                        val DeveiceMac = result.device.address
                        // Devices already stored as bindings, matched by BRPDBindData.mac, are
                        // kept out of the scan list.
                        val isAdded =
                                mPairDevices.firstOrNull { element -> element.mac.equals(DeveiceMac) } != null
                        if (!isAdded) {
                            // The scanner reports the same device again and again while it
                            // advertises, so this MAC check keeps one row per device.
                            val isAdded =
                                    mScanDevices.firstOrNull { element -> element.address.equals(DeveiceMac) } != null
                            if (!isAdded) {
                                mScanDevices.add(result.device)
                                mScanAdapter.setData(mScanDevices)
                                mScanAdapter.notifyDataSetChanged()
                                mPairDescriptionTextView.text = getString(R.string.v2_de_brpd_tap_available_to_continue)
                            }
                        }
                    }
                }
            }
        }

        // Failures and batch results are only passed to the superclass; only single results fill
        // the list.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
        }
    }

    /**
     * Stays registered from onCreateView to onDestroy, so bond changes are seen even while the
     * fragment is paused.
     */
    private val mBondBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == intent.action) {
                //3 cases:
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Ignores a missing device and any device whose name is null or lacks the "BRPD-"
                // prefix.
                if (device?.name?.startsWith("BRPD-") != true) {
                    return
                }
                // Assigned before the state check, so BONDING and NONE events also replace
                // mBlueDevice.
                mBlueDevice = device
                when (mBlueDevice!!.bondState) {
                    BluetoothDevice.BOND_BONDING -> {
                        Log.d("BRPDFragment", "BluetoothDevice.BOND_BONDING")
                    }
                    BluetoothDevice.BOND_BONDED -> {
                        Log.d("BRPDFragment", "BluetoothDevice.BOND_BONDED")
                        if (mBlueDevice == null) {
                            return
                        }

                        // Stops an active scan before connecting to the bonded device.
                        if (mScanning) {
                            btScanner!!.stopScan(leScanCallback)
                            mScanning = false
                        }

                        // A bound service is reused for the connect. Otherwise bindService with
                        // BIND_AUTO_CREATE is called, and onServiceConnected makes the connect.
                        if (mServiceBind) {
                            mBluetoothLeService!!.connect(mBlueDevice!!.address)
                        } else {
                            val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
                            requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
                        }
                    }
                    // BONDING and NONE are only logged; a failed bond leaves the scan list as it
                    // is.
                    BluetoothDevice.BOND_NONE -> {
                        Log.d("BRPDFragment", "BluetoothDevice.BOND_NONE")
                    }
                }
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause, so GATT broadcasts are handled only while the
     * fragment is resumed.
     */
    private val mGattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Does nothing unless a bonded device has been recorded in mBlueDevice.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
                if (mBlueDevice != null) {
                    mConnected = true
                    val sMacID = GlobalInfo.sMacID
                    val sUserInfor = GlobalInfo.sUserID
                    val BRPDDB = BRPDDatabaseHandler(context)
                    // Looks up an existing binding by panel MAC, user ID and device address.
                    val record = BRPDDB.getBindByMac(sMacID, sUserInfor, mBlueDevice!!.address)
                    val isSuccess = mBluetoothLeService!!.getmIsPairSuccess()
                    // First pairing only: there is no stored binding and the service flag is still
                    // false. The flag is set right away, so a repeated connected broadcast does
                    // not register or show the dialog again.
                    if ((record == null) && !isSuccess) {
                        //save pair success data.
                        mBluetoothLeService!!.setmIsPairSuccess(true)
                        // Sends the device MAC to the server; RegisterBRPDforSipResponseListener
                        // stores the SIP account it returns.
                        doRegisterBRPDforSip(mBlueDevice!!.address)
                        //pop-up pair success message.
                        val showmessage = if(GlobalInfo.sXML_Version != 10)     getString(R.string.v2_mg_bt_brpd_zone_binding) else ""

                        // The callback runs when the user taps OK.
                        DialogUtils.showCommonDialog(context,
                                getString(R.string.v2_mg_bt_pairing_successful_title),
                                getString(R.string.v2_ok),
                                null,
                                showmessage,
                                fun () {
                                    // For AppType._GX with sXML_Version 10, the binding is saved
                                    // locally with "0" and 0 as its last two fields and the list
                                    // is refreshed. In every other case BindingActivity is opened
                                    // with the device MAC and name.
                                    if ((AppType.current == AppType._GX) && (GlobalInfo.sXML_Version == 10) ){
                                        //some code for GX.

                                        val macID = mBlueDevice!!.address
                                        val deviceName :String = mBlueDevice!!.name
                                        // Uses the panel MAC and user ID read when the connected
                                        // broadcast arrived, not at tap time.
                                        val record = BRPDBindData(sMacID, sUserInfor, macID, deviceName, "0", 0)
                                        BRPDDB.addBind(record)
                                        updatePairedList()


                                    }else{
                                        //jump to binding activity
                                        val intent = Intent(context, BindingActivity::class.java)
                                        intent.putExtra(BindingActivity.EXTRA_DEVICE_MAC, mBlueDevice!!.address)
                                        intent.putExtra(BindingActivity.EXTRA_DEVICE_NAME, mBlueDevice!!.name)
                                        startActivity(intent)

                                    }
                                })
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {//connection drop
                // A disconnect only clears mConnected; the paired list and dialogs are left
                // unchanged.
                mConnected = false
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
            }
        }
    }

    companion object {
        /**
         * Request code matched in onActivityResult after the system's enable-Bluetooth prompt.
         */
        const val REQUEST_ENABLE_BT = 1

        fun newInstance(): BRPDFragment {
            return BRPDFragment()
        }
    }

    /**
     * Setup order: views and adapters, database load, BLE feature check, permission request,
     * animation, adapter check with either the enable prompt or the GPS check, scanner lookup, and
     * finally bond receiver registration.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutView = inflater!!.inflate(R.layout.fragment_brpd_setting, container, false)
        mScanIcon = layoutView.findViewById(R.id.scan_icon)
        mPairBlock = layoutView.findViewById(R.id.paired_block)
        mScanBlock = layoutView.findViewById(R.id.scan_block)
        // The pair adapter starts with the list that is still empty here. The database list loaded
        // below reaches it through updatePairedList in onResume.
        mPairAdapter = pairDeviceListAdapter(mPairDevices, this)

        mScanAdapter = leDeviceListAdapter(mScanDevices, this)

        mPairRecycler = layoutView.findViewById(R.id.paired_recycler_view)
        mScanRecycler = layoutView.findViewById(R.id.scan_recycler_view)
        mPairDescriptionTextView = layoutView.findViewById(R.id.brpd_description_textview)

        mPairRecycler.layoutManager = LinearLayoutManager(activity)
        mScanRecycler.layoutManager = LinearLayoutManager(activity) as RecyclerView.LayoutManager?

        mPairRecycler.adapter = mPairAdapter
        mScanRecycler.adapter = mScanAdapter

        mScanIcon.setOnClickListener {

            scanLeDevice(true)
        }
        mScanIndicator = layoutView.findViewById(R.id.scan_indicator)
        mScanIcon.visibility = View.VISIBLE
        mScanIndicator.visibility = View.GONE
        // Handler() without arguments binds to the calling thread's looper, here the main thread.
        mHandler = Handler()
        val dbHandler = BRPDDatabaseHandler(context)
        mPairDevices = dbHandler.getBindDatas(GlobalInfo.sMacID, GlobalInfo.sUserID)

        //check if the device support ble
        // Use this check to determine whether BLE is supported on the device. Then,
        // you can selectively disable BLE-related features.
        if (!requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            val showmessage = getString(R.string.app_name) + " " + getString(R.string.v2_ble_not_supported)
            DialogUtils.showCommonDialog(context,
                    null,
                    getString(R.string.v2_ok),
                    null,
                    showmessage,
                    fun () {
                        requireActivity().finish()
                    })
        }
        //auth
        checkAndRequestAllPermissions()
        loadingAnimation = getRotateAnimation()

        // The adapter comes from BluetoothManager; null means no Bluetooth hardware, which leads
        // to a toast and finishing the activity.
        mBluetoothAdapter = (requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (mBluetoothAdapter == null) {
            Toast.makeText(activity, R.string.v2_error_bluetooth_not_supported, Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        } else {
            // Bluetooth off: OK sends ACTION_REQUEST_ENABLE and waits for its result, Deny
            // finishes the activity. Bluetooth on: the GPS check runs at once and may start a
            // scan.
            if (!mBluetoothAdapter!!.isEnabled()) {
                //turn on bluetooth
                val showmessage = getString(R.string.app_name) + " " + getString(R.string.v2_mg_bt_turn_on_request_android)
                DialogUtils.showCommonDialog(context,
                        null,
                        getString(R.string.v2_ok),
                        getString(R.string.v2_deny),
                        showmessage,
                        fun () {
                            //fire an intent to display a dialog asking the user to grant permission to enable it.
                            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
                        },
                        fun () {
                            //permission deny, exit.
                            requireActivity().finish()
                        })


            } else {
                //check GPS is open
                checkGPSlocation()

            }
        }

        // Can be null here if there is no adapter or Bluetooth is off; scanLeDevice fetches it
        // again before scanning.
        btScanner = mBluetoothAdapter?.bluetoothLeScanner


        // From API 33, registerReceiver takes an export flag. This bond receiver is exported,
        // while the GATT receiver in onResume is not.
        var intentFilter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= 33) {
            requireActivity().registerReceiver(mBondBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            requireActivity().registerReceiver(mBondBroadcastReceiver, intentFilter)
        }



        return layoutView
    }

    /**
     * Only an accepted enable request goes on to the GPS check; a refusal leaves the screen as it
     * is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_OK)) {
            //check GPS is open
            checkGPSlocation()
        }
    }

    /**
     * The paired list is reloaded on every resume, so bindings saved in BindingActivity show up on
     * return.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= 33) {
            requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
        }
        updatePairedList()
    }

    /**
     * Drops the collected scan results in place and stops handling GATT broadcasts until the next
     * resume.
     */
    override fun onPause() {
        super.onPause()
        mScanDevices.clear()
        requireActivity().unregisterReceiver(mGattUpdateReceiver)

    }
    /**
     * Shows the scan block and its description when there are no stored bindings; otherwise shows
     * the paired block and gives the freshly loaded list to its adapter.
     */
    fun updatePairedList() {
        val dbHandler = BRPDDatabaseHandler(context)
        mPairDevices = dbHandler.getBindDatas(GlobalInfo.sMacID, GlobalInfo.sUserID)
        if (mPairDevices.size <= 0) {
            mPairBlock.visibility = View.GONE
            mScanBlock.visibility = View.VISIBLE
            mPairDescriptionTextView.visibility = View.VISIBLE

        } else {
            mScanBlock.visibility = View.GONE

            mPairDescriptionTextView.visibility = View.GONE
            mPairBlock.visibility = View.VISIBLE
            mPairAdapter.setData(mPairDevices)
            mPairAdapter.notifyDataSetChanged()
        }
    }
    /**
     * Clears the scanning flag and the icon animation only; it makes no call on btScanner.
     */
    fun stopScan() {
        mScanning = false
        if ( loadingAnimation != null) {
            mScanIcon.clearAnimation()
        }
    }

    /**
     * enable true starts a 15-second scan with an animated icon, and false stops the scan and the
     * animation.
     */
    private fun scanLeDevice(enable: Boolean) {
        if (enable) {
            // A start request is ignored while a scan runs or while Bluetooth is off.
            if (mScanning) {
                return
            }
            if (!mBluetoothAdapter!!.isEnabled) {
                return
            }
            if (null == btScanner) {
                btScanner = mBluetoothAdapter!!.bluetoothLeScanner
            }


            // Stops scanning after a pre-defined scan period.
            mHandler!!.removeCallbacksAndMessages(null)
            mHandler!!.postDelayed({
                mScanning = false
                btScanner!!.stopScan(leScanCallback)
                mScanIcon.clearAnimation()
            }, SCAN_PERIOD)

            // The flag is set and the list cleared before startScan, so the first results land in
            // an empty list.
            mScanning = true
            initScanDeviceList()
            btScanner!!.startScan(leScanCallback)
            if (loadingAnimation != null) {
                mScanIcon.startAnimation(loadingAnimation)
            }
        } else {
            mScanning = false
            if (btScanner != null) {
                btScanner!!.stopScan(leScanCallback)
            }
            if (loadingAnimation != null) {
                mScanIcon.clearAnimation()
            }

        }
    }

    /**
     * Empties the shared scan list, refreshes its adapter and puts the "send pairing request"
     * prompt back.
     */
    fun initScanDeviceList() {
        mScanDevices.clear()
        mScanAdapter.setData(mScanDevices)
        mScanAdapter.notifyDataSetChanged()
        mPairDescriptionTextView.text =getString(R.string.v2_de_brpd_send_pairing_request)
    }

    /**
     * Exposes the bond receiver instance held by this fragment.
     */
    fun getMBondBroadcastReceiver(): BroadcastReceiver {
        return mBondBroadcastReceiver
    }

    // Iterates through the supported GATT Services/Characteristics.
    private fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        if (gattServices == null) {
            return
        }
        var uuid: String? = null
        var unknownServiceString = resources.getString(R.string.v2_unknown_service)
        var unknownCharaString = resources.getString(R.string.v2_unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>>()
        // Reset on each call, so it only reflects the latest list of services.
        mGattCharacteristics = ArrayList()

        // Loops through available GATT Services.
        for (gattService in gattServices) {
            val currentServiceData = HashMap<String, String>()
            uuid = gattService.getUuid().toString()
            currentServiceData[LIST_NAME] = SampleGattAttributes.lookup(uuid!!, unknownServiceString)
            currentServiceData[LIST_UUID] = uuid
            gattServiceData.add(currentServiceData)

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()
            val gattCharacteristics = gattService.getCharacteristics()
            val charas = ArrayList<BluetoothGattCharacteristic>()

            // Loops through available Characteristics.
            for (gattCharacteristic in gattCharacteristics) {
                charas.add(gattCharacteristic)
                val currentCharaData = HashMap<String, String>()
                uuid = gattCharacteristic.getUuid().toString()
                currentCharaData[LIST_NAME] = SampleGattAttributes.lookup(uuid!!, unknownCharaString)
                currentCharaData[LIST_UUID] = uuid!!
                gattCharacteristicGroupData.add(currentCharaData)
                // Notification is enabled only for this exact UUID string; it needs
                // mBluetoothLeService to be bound.
                if (uuid == "0000fff2-0000-1000-8000-00805f9b34fb") {
                    mBluetoothLeService!!.setCharacteristicNotification(
                            gattCharacteristic, true)
                }
            }
            mGattCharacteristics!!.add(charas)
            gattCharacteristicData.add(gattCharacteristicGroupData)
        }
    }

    /**
     * The four actions mGattUpdateReceiver checks for.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        return intentFilter
    }

    /**
     * createBond starts pairing, and the outcome arrives through mBondBroadcastReceiver. The scan
     * is stopped 500 ms later through a new main-thread Handler.
     */
    fun bond(device: BluetoothDevice) {
        Handler().postDelayed({
            btScanner!!.stopScan(leScanCallback)
            mScanning = false
        }, 500)

        device.createBond()
    }

    /**
     * Undoes the registration made in onCreateView and unbinds the service if it is bound.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Unregister the BroadcastReceiver
        requireActivity().unregisterReceiver(mBondBroadcastReceiver)
        if (mServiceBind) {
            requireActivity().unbindService(mServiceConnection)
            mServiceBind = false
        }
    }

    /**
     * Getters for the two private preference-name constants above.
     */
    fun getSHARED_PREFERENCES():String {
        return SHARED_PREFERENCES
    }

    fun getSAVEUSERINFO():String {
        return SAVEUSERINFO
    }


    /**
     * Shows scanned devices; row creation and binding go through LeDeviceListAdapterDelegate,
     * which also gets the fragment and this adapter.
     */
    public class leDeviceListAdapter
    (private var mDevices: ArrayList<BluetoothDevice>, private var mFragment: BRPDFragment) :
            RecyclerView.Adapter<LeDeviceListRowViewHolder>() {

        private val mDelegate: LeDeviceListAdapterDelegate = LeDeviceListAdapterDelegate(mFragment, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: LeDeviceListRowViewHolder, position: Int) {
            val device = mDevices[position]
            mDelegate.onBindViewHolder(holder, device)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }

        // Only swaps the list reference; the caller must call notifyDataSetChanged afterwards.
        fun setData(devices: ArrayList<BluetoothDevice>) {
            mDevices = devices
        }
    }

    /**
     * Same pattern as leDeviceListAdapter, for stored bindings, using
     * pairDeviceListAdapterDelegate.
     */
    private class pairDeviceListAdapter
    (private var mDevices: ArrayList<BRPDBindData>, private var mFragment: BRPDFragment) :
            RecyclerView.Adapter<pairDeviceListRowViewHolder>() {

        private val mDelegate: pairDeviceListAdapterDelegate = pairDeviceListAdapterDelegate(mFragment, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): pairDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: pairDeviceListRowViewHolder, position: Int) {
            val device = mDevices[position]
            mDelegate.onBindViewHolder(holder, device)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }

        // Only swaps the list reference; updatePairedList notifies right after.
        fun setData(devices: ArrayList<BRPDBindData>) {
            mDevices = devices
        }
    }
    /**
     * Collects the permissions not yet granted: record audio, fine location and call phone, plus
     * Bluetooth scan and connect on API 31 and up. All of them are asked for in one request with
     * code 0, and no request is made when the list is empty.
     */
    private fun checkAndRequestAllPermissions() {
        val permissionsToRequest = ArrayList<String>()
        val hasRecordAudioPermission = requireActivity().packageManager.checkPermission(Manifest.permission.RECORD_AUDIO, requireActivity().packageName)
        val hasFindLocationPermission = requireActivity().packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, requireActivity().packageName)
        val sCmd = Manifest.permission.CALL_PHONE
        val callPhonePermission = requireActivity().packageManager.checkPermission(sCmd, requireActivity().packageName)

        if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            org.linphone.core.tools.Log.i("[Permission] Asking for record audio")
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
        }


        if (hasFindLocationPermission != PackageManager.PERMISSION_GRANTED) {
            org.linphone.core.tools.Log.i("[Permission] Asking for location")
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }


        if (callPhonePermission != PackageManager.PERMISSION_GRANTED) {
            org.linphone.core.tools.Log.i("[Permission] Asking for call phone")
            permissionsToRequest.add(Manifest.permission.CALL_PHONE)
        }

        // From Android 12 scanning and connecting need the Bluetooth permissions.
        if (Build.VERSION.SDK_INT >= 31) {
            for (permission in arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) {
                if (requireActivity().packageManager.checkPermission(permission, requireActivity().packageName) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission)
                }
            }
        }

        if (permissionsToRequest.size > 0) {
            ActivityCompat.requestPermissions(requireActivity(), permissionsToRequest.toTypedArray(), 0)
        }
    }

    /**
     * If the GPS provider is off, a dialog offers the location settings, and Deny finishes the
     * activity. If it is on and no bindings are stored, a scan starts on its own.
     */
    private fun checkGPSlocation() {
        val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false

        try {
            // An exception from the provider query is logged and treated as GPS off.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (!gps_enabled) {
            //turn on GPS service
            val showmessage = getString(R.string.app_name) + " " + getString(R.string.v2_mg_location_turn_on_request_android)
            DialogUtils.showCommonDialog(context,
                    null,
                    getString(R.string.v2_allow),
                    getString(R.string.v2_deny),
                    showmessage,
                    fun () {
                        val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        requireContext().startActivity(myIntent)
                    },
                    fun () {
                        //permission deny, exit.
                        requireActivity().finish()
                    })

        } else if (mPairDevices.size <= 0) {
            // performClick runs the icon's listener, which is scanLeDevice(true).
            mScanIcon.performClick()
        }
    }
    /**
     * Makes one full turn about the view's centre every 1000 ms at constant speed and repeats
     * without end until cleared.
     */
    fun getRotateAnimation(): RotateAnimation {
        val rotateAnimation: RotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.setInterpolator(LinearInterpolator())
        rotateAnimation.setDuration(1000)
        rotateAnimation.repeatCount = ValueAnimator.INFINITE
        return rotateAnimation
    }

    /**
     * Shows only the "pairing unsuccessful" text, hiding the title, separator and second text
     * block. The dialog cannot be dismissed by back or an outside tap, only by OK, and is added to
     * mDialogs.
     */
    private fun showAlertDialog() {
        val inflater = requireActivity().layoutInflater
        var dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        val dialogOKButton: Button = dialogView.findViewById<View>(R.id.ok_button) as Button


        val mText3Block = dialogView.findViewById(R.id.text3_block) as View
        val mText3 = dialogView.findViewById(R.id.text3) as TextView
        val mSeparatorTitle = dialogView.findViewById(R.id.separator_title) as View

        mText3Block.visibility = View.VISIBLE
        mText3.setText(resources.getString(R.string.v2_mg_bt_pairing_unsuccessful_title))

        val mTitle = dialogView.findViewById(R.id.title) as TextView
        var mText2Block = dialogView.findViewById(R.id.text2_block) as View
        mText2Block.visibility = View.GONE
        mTitle.visibility = View.GONE
        mSeparatorTitle.visibility = View.GONE

        val dialog: AlertDialog = builder.create()
        dialog.setCancelable(false) // Disable dismiss on back press and outside touch
        dialog.setCanceledOnTouchOutside(false)

        mDialogs.add(dialog)

        dialogOKButton.setOnClickListener { v ->
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * With a response such as {"result":true,"data":{"sip_account":"x"}}, stores "x" on the
     * BluetoothLeService singleton. A false or missing result, or missing data, is ignored, and
     * parse errors are logged.
     */
    private class RegisterBRPDforSipResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as BRPDFragment
            try {
                if (responseJsonObject.has("result")) {
                    if (responseJsonObject.getBoolean("result")) {
                        if (responseJsonObject.has("data")) {
                            val data = responseJsonObject.getJSONObject("data")
                            val sip = data.getString("sip_account")
                            BluetoothLeService.getInstance().setmSipAccount(sip)
                        }
                    }
                }

            } catch (e: Exception) {
                Helper.logExecptionStackTrace(e)
            }

        }
    }

    private class RegisterBRPDforSipErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.IPCAM_RECORD_VIDEO) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as BRPDFragment
        }
    }

    /**
     * Strips colons from the MAC, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", and sends it as
     * REGISTER_SIP_POST with GlobalInfo.sToken. Both listeners are built with mShowProgressDialog
     * set to false.
     */
    internal fun doRegisterBRPDforSip(address: String) {
        try {
            val sendInfo = JSONObject()
            sendInfo.put("mac", address.replace(":", ""))
            val taskCode = HomePortalCommands.REGISTER_SIP_POST

            val listener = RegisterBRPDforSipResponseListener(this@BRPDFragment, false)
            val errorListener = RegisterBRPDforSipErrorListener(this@BRPDFragment, false)

            sendRESTCommand(taskCode, GlobalInfo.sToken, sendInfo, listener, errorListener, false, null)
        } finally {
        }
    }
}
