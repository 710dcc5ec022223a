/*
 * Opens a full-screen view for one IP camera and picks the fragment from the device extra in the
 * launching intent. The companion's intent factories put a DahuaCamInfo or a HikvisionCamInfo
 * under a key for each brand. They also record the brand in the shared static mCamType, which
 * createFragment falls back on only when no known extra is present. createFragment hands the
 * device to the fragment it builds and keeps a weak reference to that fragment, which onKeyDown
 * uses to forward the back key.
 */
package com.garlenex.fourSecure.camTab.vdpList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.camTab.HikvisionCameraDeivceFragment
import com.garlenex.fourSecure.camTab.IPCamFullViewFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.models.DahuaCamInfo
import com.garlenex.fourSecure.models.HikvisionCamInfo
import java.lang.ref.WeakReference

class DahuaDeviceActivity : SingleFragmentActivity() {

    /**
     * Set by each branch of createFragment and read only by onKeyDown; get() returns null once the
     * fragment has been collected, or if createFragment never ran.
     */
    private var mFragmentWeakReference: WeakReference<CommandFragment>? = null

    override fun createFragment(): Fragment {
        // The type follows from the device extra the intent carries, so an activity recreated
        // from saved state builds the same fragment. Any other value throws NotImplementedError.
        val camType = if (intent.hasExtra(EXTRA_KEY_DAHUA_DEVICE)) Constants.CAM_TYPE_DAHUA
            else if (intent.hasExtra(EXTRA_KEY_HIKVISION_DEVICE)) Constants.CAM_TYPE_HIKVISION
            else if (intent.hasExtra(EXTRA_KEY_EZVIZ_DEVICE)) Constants.CAM_TYPE_EZVIZ else mCamType
        when (camType) {
            Constants.CAM_TYPE_DAHUA -> {
                // The cast needs the extra to hold a DahuaCamInfo; when the type came from the
                // mCamType fallback with no such extra, casting the null result throws.
                val device = intent.getSerializableExtra(EXTRA_KEY_DAHUA_DEVICE) as DahuaCamInfo
                val fragment = DahuaCameraDeivceFragment.newInstance().apply {
                    mDevice = device
                }
                mFragmentWeakReference = WeakReference(fragment)
                return fragment
            }
            Constants.CAM_TYPE_HIKVISION -> {
                val device = intent.getSerializableExtra(EXTRA_KEY_HIKVISION_DEVICE) as HikvisionCamInfo
                val fragment = HikvisionCameraDeivceFragment.newInstance().apply {
                    mDevice = device
                    // Hikvision and EZVIZ share HikvisionCameraDeivceFragment. They differ only in
                    // the extra key read and the mCamType copied into the fragment.
                    mCamType = Constants.CAM_TYPE_HIKVISION
                }
                mFragmentWeakReference = WeakReference(fragment)
                return fragment
            }
            Constants.CAM_TYPE_EZVIZ -> {
                // EZVIZ devices also travel as HikvisionCamInfo, only under their own key.
                val device = intent.getSerializableExtra(EXTRA_KEY_EZVIZ_DEVICE) as HikvisionCamInfo
                val fragment = HikvisionCameraDeivceFragment.newInstance().apply {
                    mDevice = device
                    mCamType = Constants.CAM_TYPE_EZVIZ
                }
                mFragmentWeakReference = WeakReference(fragment)
                return fragment
            }

            else -> throw NotImplementedError("An operation is not implemented: Add the other cam")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Only the first back event of a press (repeatCount 0) is handled here; repeats from a held
     * key and all other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event != null && (event.repeatCount == 0)) {
            // The stored fragment must be an IPCamFullViewFragment for this cast. The press is
            // consumed with true even when the fragment is not added, so the default back handling
            // never runs for it.
            val ipcamFragment = mFragmentWeakReference?.get() as IPCamFullViewFragment
            if(ipcamFragment.isAdded)
                ipcamFragment.backKeyPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        // set by the intent factories, selects which fragment createFragment builds
        private var mCamType: Int = -1
        const val VIDEO_QUALITY_HD = 0
        const val VIDEO_QUALITY_SD = 1
        const val EXTRA_KEY_DAHUA_DEVICE = "DAHUA_DEVICE"
        const val EXTRA_KEY_HIKVISION_DEVICE = "HIKVISION_DEVICE"
        const val EXTRA_KEY_EZVIZ_DEVICE = "EZVIZ_DEVICE"
        /**
         * Only the Dahua and Hikvision factories put the area and zone extras; EZVIZ intents carry
         * neither.
         */
        const val EXTRA_KEY_IPCAM_ZONE = "IPCAM_DEVICE_ZONE"
        const val EXTRA_KEY_IPCAM_AREA = "IPCAM_DEVICE_AREA"

        /**
         * Each factory also overwrites the static mCamType, which every instance shares, so the
         * factory called last decides the fallback type.
         */
        fun newDahuaIntent(packageContext:Context, device:DahuaCamInfo, area:String, zone:String): Intent {
            mCamType = Constants.CAM_TYPE_DAHUA
            val i = Intent(packageContext, DahuaDeviceActivity::class.java)
            i.putExtra(EXTRA_KEY_DAHUA_DEVICE, device)
            i.putExtra(EXTRA_KEY_IPCAM_AREA, area)
            i.putExtra(EXTRA_KEY_IPCAM_ZONE, zone)
            return i
        }

        fun newHikvisionIntent(packageContext:Context, device:HikvisionCamInfo, area:String, zone:String): Intent {
            mCamType = Constants.CAM_TYPE_HIKVISION
            val i = Intent(packageContext, DahuaDeviceActivity::class.java)
            i.putExtra(EXTRA_KEY_HIKVISION_DEVICE, device)
            i.putExtra(EXTRA_KEY_IPCAM_AREA, area)
            i.putExtra(EXTRA_KEY_IPCAM_ZONE, zone)
            return i
        }

        fun newEZVIZIntent(packageContext:Context, device:HikvisionCamInfo): Intent {
            mCamType = Constants.CAM_TYPE_EZVIZ
            val i = Intent(packageContext, DahuaDeviceActivity::class.java)
            i.putExtra(EXTRA_KEY_EZVIZ_DEVICE, device)
            return i
        }
    }
}
