/*
 * Hosts the app's main fragment and does the work the signed-in screen needs before and after it
 * appears. onCreate creates the model singletons for the current app type, sets up Crashlytics and
 * the toolbar, and clears notifications. It then saves the firmware version passed by the login
 * intent and may register for cloud messaging. The companion object keeps a static reference to
 * the running activity and one shared GeofencingClient. Through these, addGeofencesHandler and
 * stopGeofencesHandler can register or remove geofences from elsewhere, but both need onCreate to
 * have run in a flavor that supports geofencing.
 */
package com.garlenex.fourSecure

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingReceiver
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSettingData
import com.garlenex.fourSecure.fcm.CloudMessageManager
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.MedicalsCenter
import com.garlenex.fourSecure.models.RoomsCenter
import com.garlenex.fourSecure.models.ScenesCenter
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.crashlytics.FirebaseCrashlytics

class MainActivity : SingleFragmentActivity() {

    /**
     * Assigned in createFragment; onKeyDown reads it without a check, so a back key arriving
     * before it is set would throw UninitializedPropertyAccessException.
     */
    private lateinit var mMainFragment: MainFragment
    /**
     * Created only in onCreate for flavors that support geofencing; addGeofencesHandler reaches it
     * only through mMainActivity, which is set in the same branch.
     */
    private lateinit var mGeoFenceList: ArrayList<Geofence>
    private var mGeofencePendingIntent: PendingIntent? = null
    /**
     * Both AppType branches pick the same way, so only sXML_Version matters: 6 selects
     * mainFragment_vdp, and any other value, e.g. 5, selects mainFragment.
     */
    protected override fun createFragment(): Fragment {
        mMainFragment = if (AppType.current == AppType._4Both) {
            if (GlobalInfo.sXML_Version != 6) {
                FlavorFactory.getFlavorInstance().mainFragment
            } else {
                FlavorFactory.getFlavorInstance().mainFragment_vdp
            }
        } else {
            if (GlobalInfo.sXML_Version != 6) {
                FlavorFactory.getFlavorInstance().mainFragment
            } else {
                FlavorFactory.getFlavorInstance().mainFragment_vdp
            }
        }

        return mMainFragment
    }


    companion object {

        /**
         * Flags the intent as coming from login and carries the firmware version, which onCreate
         * copies into GlobalInfo.sFMVersion.
         */
        fun newIntentForLogin(packageContext: Context, firmwareVersion: String): Intent {
            val intent = Intent(packageContext, MainActivity::class.java)
            intent.putExtra(GlobalInfo.BUNDLE_BOOLEAN_LOGIN_INDICATOR, true)
            intent.putExtra(GlobalInfo.BUNDLE_STRING_FW_VERSION, firmwareVersion)
            return intent
        }

        /**
         * The screen a caller opens MainActivity from, e.g. Constants.fromBillingDialog, goes in
         * EXTRA_SOURCE.
         */
        fun newIntent(packageContext: Context, source: String): Intent {
            val intent = Intent(packageContext, MainActivity::class.java)
            intent.putExtra(EXTRA_SOURCE, source)
            return intent
        }

        const val EXTRA_SOURCE = "com.garlenex.4secure.main_activity.bundle.source"

        /**
         * Carries no extras, so onCreate leaves sFMVersion as it is but still clears all
         * notifications.
         */
        fun newIntentForNotificationReceived(packageContext: Context): Intent {
            return Intent(packageContext, MainActivity::class.java)
        }

        /**
         * Request IDs let stopGeofencesHandler remove the enter or exit fence on its own.
         */
        const val GEOFENCE_REQ_ID_ENTER = "geo_fence_enter"
        const val GEOFENCE_REQ_ID_EXIT = "geo_fence_exit"
        /**
         * Set in onCreate and cleared in onDestroy only while it still points to that same
         * instance, so a newer activity's reference survives an older one being destroyed.
         */
        private var mMainActivity: MainActivity? = null
        /**
         * lateinit and used unchecked by both handlers, so calling them before a
         * geofencing-enabled onCreate throws.
         */
        private lateinit var geofencingClient: GeofencingClient
        private var geogencingRequest: GeofencingRequest? = null

        /**
         * Returns without effect when the flavor lacks geofencing, when no activity is registered
         * (a null activity makes the check null, not true) or when fine location is not granted.
         * Otherwise it builds at most two fences from the shared GlobalInfo centre and radius. For
         * example, enterEnable "1" with exitEnable "0" yields only the enter fence. Only the exact
         * string "1" enables a fence.
         */
        fun addGeofencesHandler(geofenceSettingData: GeofenceSettingData) {
            if (FlavorFactory.getFlavorInstance().isSupportGeofencing == true) {
            } else {
                return
            }
            if (mMainActivity?.checkPermission() != true){
                return
            }
            // The list is rebuilt from this setting, so a fence switched off is not added again.
            mMainActivity!!.mGeoFenceList.clear()
            // If the data is not ready, the list stays empty and the block below is skipped, so
            // earlier registrations are neither removed nor replaced.
            if (GlobalInfo.sGeofencingDataReady) {
                if (geofenceSettingData.enterEnable == "1") {
                    val geofence = Geofence.Builder()
                        .setRequestId(GEOFENCE_REQ_ID_ENTER)
                        .setCircularRegion(
                            GlobalInfo.sGeoFencingLat.toDouble(),
                            GlobalInfo.sGeoFencingLong.toDouble(),
                            GlobalInfo.sGeoFencingRadius.toFloat()
                        )
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .build()
                    mMainActivity!!.mGeoFenceList.add(geofence)
                }
                if (geofenceSettingData.exitEnable == "1") {
                    val geofence = Geofence.Builder()
                        .setRequestId(GEOFENCE_REQ_ID_EXIT)
                        .setCircularRegion(
                            GlobalInfo.sGeoFencingLat.toDouble(),
                            GlobalInfo.sGeoFencingLong.toDouble(),
                            GlobalInfo.sGeoFencingRadius.toFloat()
                        )
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build()
                    mMainActivity!!.mGeoFenceList.add(geofence)
                }
            }
            // Removing by the cached PendingIntent before adding with that same intent replaces
            // every fence registered to it with the new list.
            if (mMainActivity!!.mGeoFenceList.size > 0) {
                // add geofences
                geofencingClient.removeGeofences(mMainActivity!!.getGeofencePendingIntent())
                val taskAddFence = geofencingClient.addGeofences(mMainActivity!!.getGeofencingRequest(), mMainActivity!!.getGeofencePendingIntent())
                // Both results arrive asynchronously and are only logged; no retry follows a
                // failure.
                taskAddFence.addOnSuccessListener {
                    LogUtils.e("GeofenceHandler", "Geofences Added.")
                }
                taskAddFence.addOnFailureListener {
                    it.printStackTrace()
                    LogUtils.e(
                        "climax.4secure",
                        Unit.toString()
                    )
                    LogUtils.e("GeofenceHandler", "Geofences Failed to Added.")
                }
            }
        }

        /**
         * Removes only the fence with the matching request ID and leaves the other type
         * registered. It checks neither the flavor nor the activity, and its log line is written
         * as soon as the removal is requested, not after it completes.
         */
        fun stopGeofencesHandler(geotype: geofenceTypes) {
            when (geotype) {
                geofenceTypes.Enter -> {
                    val ls = mutableListOf<String>().apply {
                        add(GEOFENCE_REQ_ID_ENTER)
                    }
                    geofencingClient.removeGeofences(ls)
                    LogUtils.e("GeofenceHandler", "Geofences Enter Removed.")
                }
                geofenceTypes.Exit -> {
                    val ls = mutableListOf<String>().apply {
                        add(GEOFENCE_REQ_ID_EXIT)
                    }
                    geofencingClient.removeGeofences(ls)
                    LogUtils.e("GeofenceHandler", "Geofences Exit Removed.")
                }
            }
        }

        public enum class geofenceTypes {
            Enter, Exit
        }

    } // end of companion object

    /**
     * Data singletons are created before super.onCreate. DevicesCenter is created for every app
     * type. _4Secure and _GX get all four others. _4Both gets scenes, favorites and rooms only
     * when sXML_Version is not 6, and MedicalsCenter never.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        DevicesCenter.getInstace()
        if (FlavorFactory.getFlavorInstance().isSendingUserInformationToCrashlytics == true) {
            val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)
            crashlytics.setUserId(GlobalInfo.sUserID)
        }
        if (AppType.current == AppType._4Secure || AppType.current == AppType._GX) {
            ScenesCenter.getInstace()
            FavoritesCenter.getInstace(applicationContext)
            RoomsCenter.getInstace()
            MedicalsCenter.getInstace()
        } else if (AppType.current == AppType._4Both) {
            if (GlobalInfo.sXML_Version != 6) {
                ScenesCenter.getInstace()
                FavoritesCenter.getInstace(applicationContext)
                RoomsCenter.getInstace()
            }
        }
        super.onCreate(savedInstanceState)
        mToolbar = this.findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)

        val actionBar: ActionBar? = supportActionBar
        // setSupportActionBar just above installs the toolbar, so supportActionBar is expected to
        // be non-null here.
        actionBar!!.setIcon(R.drawable.titlebar_logo)
        if (FlavorFactory.getFlavorInstance().isShowToolbarSubLogo) {
            val subLogoImage =
                findViewById<View>(R.id.sub_logo_image_view) as ImageView
            subLogoImage.visibility = View.VISIBLE
        }

        // Always clear all notifications if they are received.

        clearAllNotifications()

        val firmwareVersion: String? =
            intent.getStringExtra(GlobalInfo.BUNDLE_STRING_FW_VERSION)
        // Only a login intent carries this extra, so other launches keep the version already
        // stored.
        if (firmwareVersion != null) {
            GlobalInfo.sFMVersion = firmwareVersion
        }
        // FCM registration is skipped while an installer is logged in.
        if (FlavorFactory.getFlavorInstance().isSupportFCM == true && GlobalInfo.sLoginIdentity != Constants.LOGIN_IDENTITY_INSTALLER) {
            CloudMessageManager.getInstance().sendRegistrationToServer()
        }
        // The static activity reference, fence list and client are set together, which the
        // companion handlers depend on.
        if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
            mMainActivity = this
            mGeoFenceList = ArrayList<Geofence>()
            geofencingClient = LocationServices.getGeofencingClient(this)
        }
    }

    override fun onDestroy() {
        if (mMainActivity === this) {
            mMainActivity = null
        }
        super.onDestroy()
    }

    /**
     * Only the first back event (repeatCount 0) goes to the fragment and is consumed; auto-repeats
     * from a held key fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            mMainFragment.onBackKeyPressed()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun clearAllNotifications() {
        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        LogUtils.w("climax.4secure", "[GCM] clear all notifications")
    }

    /**
     * Checks only fine location, which addGeofencesHandler requires before it registers anything.
     */
    fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The user's answer is delivered to onRequestPermissionsResult tagged with
     * Constants.PERMISSION_REQUEST_ACCESS_FINE_LOCATION.
     */
    fun askPermission() {
        LogUtils.w("climax.4secure", "===============> askPermission()")
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            Constants.PERMISSION_REQUEST_ACCESS_FINE_LOCATION
        )
    }

    /**
     * Built fresh from the current list on each call. Enter and exit as initial triggers make a
     * fence fire at once if the device already matches that transition when the fence is added.
     */
    private fun getGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT)
            addGeofences(mGeoFenceList)
        }.build()
    }

    private fun getGeofencePendingIntent(): PendingIntent {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent as PendingIntent
        }
        val intent = Intent(this, GeoFencingReceiver::class.java)
        // Cached so that removeGeofences and addGeofences refer to the same PendingIntent. Request
        // code 0 with FLAG_UPDATE_CURRENT keeps returning that one broadcast intent to
        // GeoFencingReceiver. It is mutable: location services add the transition to it.
        mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return mGeofencePendingIntent as PendingIntent
    }

}
