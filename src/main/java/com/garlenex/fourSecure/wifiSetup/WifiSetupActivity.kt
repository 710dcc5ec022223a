/*
 * Hosts the device Wi-Fi setup wizard. A caller builds an intent with one of the companion
 * factories, which stores an ENTER_SOURCE value, and the activity reads that value to pick the
 * first wizard fragment, the action bar title and where activity results are routed. The process
 * is bound to the Wi-Fi network from onCreate until onDestroy. Back presses work against the
 * fragment back stack, and some wizard screens, found by their fragment tags, block going back and
 * offer to quit instead. The tag constants in the companion only work for these lookups if the
 * fragments are added under the same tags.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSelectFragment
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.wifiSetup.onvif.OnvifWifiSetupFragment

class WifiSetupActivity : SingleFragmentActivity() {
    /**
     * Root fragment chosen by createFragment. For the edit sources, onActivityResult forwards
     * results to it, so it must be assigned before any result arrives.
     */
    lateinit var mFragment: Fragment
    /**
     * Launch origin taken from the intent; LOGIN only holds until the extra is read.
     */
    internal var mSource: ENTER_SOURCE = ENTER_SOURCE.LOGIN

    /**
     * Each value selects a start screen in createFragment. LOGIN and CAMTAB open device-type
     * choice, the VDP edits open factory reset, the R edits open Wi-Fi setup in edit mode, and the
     * two CAMTAB_SETUP values open QR scanning or its result.
     */
    enum class ENTER_SOURCE {
        LOGIN,
        CAMTAB,
        CAMEDIT_VDP_A1,
        CAMEDIT_VDP3,
        CAMEDIT_R1,
        CAMEDIT_R3,
        CAMTAB_SETUP_DAHUA,
        CAMTAB_SETUP_HIKVISION
    }

    /**
     * The intent must carry ENTER_SOURCE_EXTRA, because the non-null cast fails if it is missing.
     * CAMTAB differs from LOGIN only in setting the add-camera type on the same fragment.
     */
    override fun createFragment(): Fragment {
        mSource = intent.getSerializableExtra(ENTER_SOURCE_EXTRA) as ENTER_SOURCE
        when (mSource) {
            ENTER_SOURCE.LOGIN -> mFragment = WifiSetupFragment0_ChooseDeviceType.newInstance()
            ENTER_SOURCE.CAMTAB -> mFragment = WifiSetupFragment0_ChooseDeviceType.newInstance().apply {
                setType(Constants.WIFI_SETUP_ADD_CAM)
            }

            ENTER_SOURCE.CAMEDIT_VDP_A1 -> mFragment = WifiSetupFragment1_FactoryReset.newInstance().apply {
                setType(Constants.WIFI_SETUP_ITEM_VDP_A1)
            }

            ENTER_SOURCE.CAMEDIT_VDP3 -> mFragment = WifiSetupFragment1_FactoryReset.newInstance().apply {
                setType(Constants.WIFI_SETUP_ITEM_VDP3)
            }

            ENTER_SOURCE.CAMEDIT_R1 -> mFragment = WifiSetupFragment1_WifiSetup.newInstance().apply {
                setType(Constants.WIFI_SETUP_ITEM_R1)
                setIsEdit(true)
            }

            ENTER_SOURCE.CAMEDIT_R3 -> mFragment = WifiSetupFragment1_WifiSetup.newInstance().apply {
                setType(Constants.WIFI_SETUP_ITEM_R3)
                setIsEdit(true)
            }

            // A missing sid extra is treated like an empty one. With a sid, scanning is skipped:
            // the result screen gets a QRCodeDahuaData built from the sid under the key
            // key_qrcode_data. For example, sid "ABC" opens the result screen directly, while no
            // sid opens the scanner.
            ENTER_SOURCE.CAMTAB_SETUP_DAHUA -> {
                val dahuaSid = intent.getStringExtra(EXTRA_KEY_DAHUA_DEVICE_SID) ?: ""
                mFragment = if (dahuaSid.isEmpty()) {
                    WifiSetupFragment1_QRCodeScanner.newInstance()
                } else {
                    WifiSetupFragment2_QRScan_Result.newInstance().apply {
                        val bundle = Bundle()
                        val qrCodeDahuaData =
                            QRCodeDahuaData(dahuaSid, "")
                        bundle.putSerializable("key_qrcode_data", qrCodeDahuaData)
                        arguments = bundle
                    }
                }
            }

            ENTER_SOURCE.CAMTAB_SETUP_HIKVISION -> {
                mFragment = WifiSetupFragment1_QRCodeScanner.newInstance()
            }
        }

        return mFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the extra again, so mSource holds the real source here whether or not
        // createFragment has already run.
        mSource = intent.getSerializableExtra(ENTER_SOURCE_EXTRA) as ENTER_SOURCE

        //setup actionbar title
        when (mSource) {
            // Edit and login entries get the generic setup title, and camera-tab entries get the
            // new-camera header. The !! requires the theme to provide an action bar.
            ENTER_SOURCE.CAMEDIT_R1, ENTER_SOURCE.CAMEDIT_R3, ENTER_SOURCE.CAMEDIT_VDP_A1, ENTER_SOURCE.CAMEDIT_VDP3, ENTER_SOURCE.LOGIN -> supportActionBar!!.setTitle(R.string.v2_wifi_setup)

            ENTER_SOURCE.CAMTAB, ENTER_SOURCE.CAMTAB_SETUP_DAHUA, ENTER_SOURCE.CAMTAB_SETUP_HIKVISION ->
                supportActionBar!!.setTitle(R.string.v2_wifi_wizard_new_ipcam_vdp_setup_header)
        }

        mCheckIdle = false
        // Bind to Wi-Fi network
        WifiConnectivityManager.getInstance().bindToWifiNetwork()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unbind from Wi-Fi network
        WifiConnectivityManager.getInstance().unbindToWifiNetwork()
    }

    /**
     * Only the first down event of a press is handled, so holding the key does not pop several
     * screens. An open end drawer is closed first. With entries on the back stack, the press is
     * always consumed: it either pops one screen or, on a blocking screen, shows the exit dialog.
     * With an empty back stack, the default handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            //Close the end drawer first if it is open
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END)
                return true
            } else {
                val fmgr = supportFragmentManager
                if (fmgr.backStackEntryCount > 0) {
                    if (isEnableBack()) {
                        //let the visible onvif camera list handle back before popping
                        val onvifFragment = fmgr.findFragmentByTag(TAG_WIFISETUPFRAGMENT0_1_ONVIF_CAM_LIST) as? OnvifWifiSetupFragment
                        if (onvifFragment != null && onvifFragment.isVisible) {
                            onvifFragment.onBack()
                        }
                        // Pops exactly one entry, even after the onvif list has handled back
                        // itself.
                        fmgr.popBackStack()
                    } else {
                        // Only the yes action gets a callback, and it finishes the whole activity
                        // rather than popping a screen.
                        val msg = MyApplication.instance.getString(R.string.v2_wifi_wizard_exit_alert)
                        DialogUtils.showCommonDialog(this, null, MyApplication.instance.getString(R.string.v2_yes), MyApplication.instance.getString(R.string.v2_cancel), msg, {
                            finish()
                        })
                    }
                    return true
                } else {
                    return super.onKeyDown(keyCode, event)
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returns false when any of six blocking screens is visible and true otherwise. A tag with no
     * fragment counts as not visible, so an absent screen never blocks. For example, with only the
     * VDP scan screen showing, f3IsVisible is true and the result is false, so onKeyDown shows the
     * exit dialog.
     */
    private fun isEnableBack(): Boolean {
        val fmgr = supportFragmentManager

        // get all wifi setup screens that disable back key
        val f2_5Fragment = fmgr.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP)
        val f2_6Fragment = fmgr.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_2_6_AUTO_SCAN_IP_CAM_AP_LIST_SHOWN)
        val f2Fragment = fmgr.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION)
        val f3Fragment = fmgr.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN)
        val f4Fragment = fmgr.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_4_SCANNED_LIST_SHOWN)
        val onvifAuth = fmgr.findFragmentByTag(TAG_WIFISETUPFRAGMENT0_2_ONVIF_AUTH)

        val f2_5IsVisible = f2_5Fragment?.isVisible ?: false
        val f2_6IsVisible = f2_6Fragment?.isVisible ?: false
        val f2IsVisible = f2Fragment?.isVisible ?: false
        val f3IsVisible = f3Fragment?.isVisible ?: false
        val f4IsVisible = f4Fragment?.isVisible ?: false
        val onvifAuthVisible = onvifAuth?.isVisible ?: false

        // return whether back is enabled. back is not allowed while any of the wifi setup fragments 2, 2.5, 2.6, 3, 4 or the onvif auth fragment is visible
        return !(f2_5IsVisible || f2IsVisible || f2_6IsVisible || f3IsVisible || f4IsVisible || onvifAuthVisible)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the location-settings and overlay codes are routed to fragments. Every other code
        // goes to the default handling.
        if (requestCode == GeofenceSelectFragment.REQUEST_LOCATION || requestCode == Constants.PERMISSION_REQUEST_ACTION_MANAGE_OVERLAY) {
            // Edit sources deliver results to the root fragment. CAMTAB and LOGIN start at
            // device-type choice, so the receiver is looked up by TAG_WIFISETUPFRAGMENT1_WIFISETUP
            // and must be in the manager, or the !! throws. The Dahua and Hikvision sources drop
            // these results.
            when (mSource) {
                ENTER_SOURCE.CAMEDIT_R1, ENTER_SOURCE.CAMEDIT_R3, ENTER_SOURCE.CAMEDIT_VDP_A1, ENTER_SOURCE.CAMEDIT_VDP3 -> mFragment.onActivityResult(requestCode, resultCode, data)
                ENTER_SOURCE.CAMTAB, ENTER_SOURCE.LOGIN -> {
                    val fmgr = supportFragmentManager
                    val wifi1Format = fmgr.findFragmentByTag(TAG_WIFISETUPFRAGMENT1_WIFISETUP)
                    wifi1Format!!.onActivityResult(requestCode, resultCode, data)
                }
                else -> {}
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        /**
         * Intent key holding the ENTER_SOURCE; both createFragment and onCreate read it.
         */
        val ENTER_SOURCE_EXTRA = "enterSourceExtra"

        /**
         * Base URL of the device's own access point, which the wizard's VDPCommands actions go
         * to: the setting vdp_base_url (VDPCommands.VDP_COMMAND_PREFIX on a device).
         */
        val vdpCommandPrefix: String get() = UIHelper.getResString(R.string.vdp_base_url)
        /**
         * Key for the Dahua device sid. An empty or missing value makes createFragment open the QR
         * scanner.
         */
        const val EXTRA_KEY_DAHUA_DEVICE_SID = "dahua_device_sid"

        const val TAG_WIFISETUPFRAGMENT0_1_EZVIZ_SCAN = "wifi_setup_fragment0_1_ezviz_scan"
        const val TAG_WIFISETUPFRAGMENT0_1_ONVIF_CAM_LIST = "wifi_setup_fragment0_1_onvif_cam_list"
        const val TAG_WIFISETUPFRAGMENT0_2_ONVIF_AUTH = "wifi_setup_fragment0_2_onvif_auth"
        const val TAG_WIFISETUPFRAGMENT_ONVIF_SUCCESS = "wifi_setup_fragment_onvif_success"
        const val TAG_WIFISETUPFRAGMENT1_WIFISETUP = "wifi_setup_fragment1_wifi_setup"
        const val TAG_WIFISETUPFRAGMENT2_QRSCAN_RESULT = "wifi_setup_fragment2_qe_scan_result"
        const val TAG_WIFISETUPFRAGMENT_EZVIZ_SUCCESS = "wifi_setup_fragment_ezviz_success"
        const val TAG_WIFISETUPFRAGMENT3_QRCODEGENERATE = "wifi_setup_fragment3_qr_code_generate"
        const val TAG_WIFISETUPFRAGMENT4_SELECTSSID = "wifi_setup_fragment4_select_ssid"
        const val TAG_WIFISETUPFRAGMENT4_QRRESULT = "wifi_setup_fragment4_qr_result"
        const val TAG_WIFISETUPFRAGMENT5_ENTERPASSWORD = "wifi_setup_fragment5_enter_password"

        /**
         * These tags come from class simple names, so renaming a fragment class changes its tag.
         * isEnableBack finds these screens only if they were added under the same names.
         */
        val TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP: String = WifiSetupFragment2_5_AutoScanIPCamAP::class.java.simpleName
        val TAG_WIFI_SETUP_FRAGMENT_2_6_AUTO_SCAN_IP_CAM_AP_LIST_SHOWN: String = WifiSetupFragment2_6_AutoScannedIPCamAPListShown::class.java.simpleName
        val TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN: String = WifiSetupFragment3_VDPScan::class.java.simpleName
        val TAG_WIFI_SETUP_FRAGMENT_4_SCANNED_LIST_SHOWN: String = WifiSetupFragment4_ScannedListShown::class.java.simpleName
        val TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION: String = WifiSetupFragment2_LeaveAppDescription::class.java.simpleName

        /**
         * The factories differ only in the ENTER_SOURCE they store, plus the sid and global setup
         * type for Dahua and Hikvision. The activity needs this extra to start.
         */
        fun newIntentFromLogin(packageContext: Context): Intent {
            val intent = Intent(packageContext, WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA, ENTER_SOURCE.LOGIN)
            return intent
        }

        fun newIntentFromCamTab(packageContext: Context): Intent {
            val intent = Intent(packageContext, WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA, ENTER_SOURCE.CAMTAB)
            return intent
        }

        fun newIntentFromEditVDP(packageContext: Context): Intent {
            val intent = Intent(packageContext, WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA, ENTER_SOURCE.CAMEDIT_VDP_A1)
            return intent
        }

        fun newIntentFromEditVDP3(packageContext: Context): Intent {
            val intent = Intent(packageContext, WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA, ENTER_SOURCE.CAMEDIT_VDP3)
            return intent
        }

        fun newIntentFromEditR1(packageContext: Context): Intent {
            val intent = Intent(packageContext, WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA, ENTER_SOURCE.CAMEDIT_R1)
            return intent
        }

        fun newIntentFromEditR3(packageContext: Context): Intent {
            val intent = Intent(packageContext, WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA, ENTER_SOURCE.CAMEDIT_R3)
            return intent
        }

        /**
         * Sets the process-wide GlobalInfo.sWifiSetupType before building the intent. Apart from
         * the Hikvision factory, the other factories have no such side effect.
         */
        fun newIntentFromSetupDahua(packageContext: Context, dahuaSid: String): Intent {
            GlobalInfo.sWifiSetupType = Constants.WIFI_SETUP_ITEM_DH
            val intent = Intent(packageContext, WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA, ENTER_SOURCE.CAMTAB_SETUP_DAHUA)
            intent.putExtra(EXTRA_KEY_DAHUA_DEVICE_SID, dahuaSid)
            return intent
        }

        /**
         * Works like the Dahua factory but sets the Hikvision type and passes no sid, so
         * createFragment always opens the QR scanner.
         */
        fun newIntentFromSetupHikvision(packageContext: Context): Intent {
            GlobalInfo.sWifiSetupType = Constants.WIFI_SETUP_ITEM_HV
            val intent = Intent(packageContext, WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA, ENTER_SOURCE.CAMTAB_SETUP_HIKVISION)
            return intent
        }
    }
}
