/*
 * Decides whether the user may go on to geofence setup, and wires the enter and exit entries to
 * open GeoFencingFragment. On each view creation checkAllSettingReady runs a chain of gates in a
 * fixed order: panel geofencing data, remembered login, battery-optimization exemption, location
 * permission, then device location settings. A failing gate either starts a system screen, whose
 * result comes back through onActivityResult, or sets mDenyType and posts a request that disables
 * geofencing on the panel. The response to that post then reads mDenyType to pick a dialog or a
 * permission request. Dialog buttons, permission grants and activity results call
 * checkAllSettingReady again, so the chain restarts from its first gate after each step the user
 * completes.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.permissions.PermissionUtils
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.util.Objects

import org.json.JSONObject

/**
 * Host activity must be a SingleFragmentActivity, because the token-expiry handler and both entry
 * listeners cast activity to it and would throw a ClassCastException otherwise.
 */
class GeofenceSelectFragment : CommandFragment() {

    /**
     * Reason geofencing was refused. It is assigned right before every
     * doClosePanelGeofencingSetting call and read only in that call's response handler, so it must
     * be set first or the lateinit read throws.
     */
    lateinit var mDenyType: DenyType

    /**
     * Reassigned by every showOKCanceltDialog call; the button listeners dismiss through this
     * field when clicked rather than through a captured local.
     */
    lateinit var mDialog: AlertDialog

    /**
     * Each value chosen before the disable post maps to one follow-up in the response handler: a
     * setup dialog, a remember-me dialog, a permission dialog, or a direct permission request.
     */
    enum class DenyType {
        IsNotPanelReady,
        IsNotRememberMe,
        IsNoNeedtoExplainPermission,
        IsNotPermisson,
        IsNotCloseDoze
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On token expiry the user is logged out through the host activity.
        addUniqueTokenExpirationListener(object: TokenExpirationListener{
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })
        val rootView: View =
            inflater.inflate(R.layout.fragment_geofence_select, container, false)

        val geofenceEnter: View = rootView.findViewById<View>(R.id.geo_fence_enter)
        val geofenceExit: View = rootView.findViewById<View>(R.id.geo_fence_exit)

        // Both entries open the same new GeoFencingFragment; the two listeners differ only in the
        // transaction tag they pass.
        geofenceEnter.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                UIHelper.replaceFragmentWithAnimationNext(
                    activity as SingleFragmentActivity,
                    GeoFencingFragment.newInstance(), "geo_fence_fragment_enter"
                )
            }
        })

        geofenceExit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                UIHelper.replaceFragmentWithAnimationNext(
                    activity as SingleFragmentActivity,
                    GeoFencingFragment.newInstance(), "geo_fence_fragment_exit"
                )
            }

        })
        // Runs on every view creation, so coming back to this screen re-checks every gate from the
        // start.
        checkAllSettingReady(requireContext(), requireActivity())

        return rootView;
    }

    /**
     * Each gate returns at its first failure. Example: panel data ready, user remembered, API 30
     * and not exempt from battery optimization, so the battery prompt starts and the method
     * returns; on RESULT_OK, onActivityResult calls this method again and the permission gate is
     * reached.
     */
    fun checkAllSettingReady(context: Context, activity: Activity): Unit {
        if (!GlobalInfo.sGeofencingDataReady) {
            mDenyType = DenyType.IsNotPanelReady
            doClosePanelGeofencingSetting()
            return
        }

        // A missing preference reads as not remembered, because of the false default.
        if (!SharedPreferencesHelper(context).getIsUserRemembered(false)) {
            mDenyType = DenyType.IsNotRememberMe
            doClosePanelGeofencingSetting()
            return
        }
        val packageName = context.packageName
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        // Battery-optimization exemption only exists from API 23, so older devices go straight to
        // the permission gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                turnOffDozeMode(context)
                return
            } else {
                requestPermission(context, activity)
            }
        } else {
            requestPermission(context, activity)
        }


    }

    /**
     * Grants lead to the device location settings check. Otherwise the disclosure dialog shows,
     * and its OK button takes over the flow.
     */
    private fun requestPermission(context: Context, activity: Activity) {
        if (!isGrantedBackgroundLocationPermission(context, activity)) {
            showBackgroundLocationRationale(context)
            return
        } else {
            createLocationRequest(activity)
            return
        }
    }

    /**
     * Asks Play services whether device settings allow high-accuracy location. Success needs no
     * further action here; a resolvable failure opens the system prompt with REQUEST_LOCATION, and
     * any other failure, or a failure to send that prompt, is dropped without feedback.
     */
    fun createLocationRequest(activity: Activity) {
        val locationRequest: LocationRequest = LocationRequest.create()
        locationRequest.priority = (LocationRequest.PRIORITY_HIGH_ACCURACY)

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener(object: OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(locationSettingsResponse: LocationSettingsResponse?) {

            }
        })

        task.addOnFailureListener(object: OnFailureListener{
            override fun onFailure(e: java.lang.Exception) {
                if (e is ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        e.startResolutionForResult(activity,
                            REQUEST_LOCATION)
                    } catch (sendEx: IntentSender.SendIntentException) {
                        // Ignore the error.
                    }
                }
            }
        })
    }

    /**
     * From API 29 both fine and background location must be granted; earlier only fine. Example:
     * API 29 with fine granted but background denied returns false, so the disclosure dialog
     * shows.
     */
    private fun isGrantedBackgroundLocationPermission(
        context: Context,
        activity: Activity
    ): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (PermissionUtils.isGranted(
                WeakReference(context),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) &&
                    PermissionUtils.isGranted(
                        WeakReference(context),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ))
        } else {
            PermissionUtils.isGranted(
                WeakReference(context),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Requests only fine location; the answer arrives in onRequestPermissionsResult under the same
     * request code.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    internal fun askPermission() {
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            Constants.PERMISSION_REQUEST_ACCESS_FINE_LOCATION
        )
    }

    /**
     * Opens the system prompt asking to exempt this package from battery optimization; its answer
     * returns under REQUEST_BATTERY.
     */
    @SuppressLint("BatteryLife")
    private fun turnOffDozeMode(context: Context) {
        val myIntent = Intent()
        myIntent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS

        val uri = Uri.fromParts("package", requireActivity().packageName, null)
        myIntent.data = uri
        startActivityForResult(myIntent, REQUEST_BATTERY)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @SuppressLint("NotifyDataSetChanged", "MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The code pairs with the request in askPermission. A grant re-runs all gates so the chain
        // continues.
        when (requestCode) {
            Constants.PERMISSION_REQUEST_ACCESS_FINE_LOCATION -> {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.isEmpty() ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED
                ) {
                    // From API 29 a denial always leads to the dialog whose button opens app
                    // settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        showOKCanceltDialog(
                            requireContext(),
                            R.string.v2_mg_geo_loc_permission_all_the_time,
                            R.string.v2_hd_setting
                        )
                    } else {
                        // Below API 29, when a rationale may still be shown, the OK button asks
                        // again. Otherwise Android shows no further prompt for the permission, so
                        // the button sends the user to app settings.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        ) {
                            showOKCanceltDialog(
                                requireContext(),
                                R.string.v2_mg_geo_loc_permission,
                                R.string.v2_ok
                            )
                        } else {
                            showOKCanceltDialog(
                                requireContext(),
                                R.string.v2_mg_geo_loc_permission,
                                R.string.v2_hd_setting
                            )
                        }
                    }
                } else {
                    checkAllSettingReady(requireContext(), requireActivity())
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The disclosure has only an OK button. Pressing it picks a deny type and then disables panel
     * geofencing, and the post's response decides what follows. Example: API 28, never asked
     * before, so shouldShowRequestPermissionRationale is false, giving IsNoNeedtoExplainPermission
     * and a direct askPermission after the post.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showBackgroundLocationRationale(context: Context) {
        val dialog: Dialog = DialogUtils.showCommonDialog(context,
            null,
            getString(R.string.v2_ok),
            null,
            getString(R.string.v2_mg_geo_loc_permission_prominent_disclosure),
            positiveCallback= {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mDenyType = DenyType.IsNotPermisson
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        mDenyType = DenyType.IsNotPermisson
                    } else {
                        mDenyType = DenyType.IsNoNeedtoExplainPermission
                    }
                }
                doClosePanelGeofencingSetting()
            });
        // Also blocks the back button, so the only way out is the OK callback.
        dialog.setCancelable(false);               //disable dismiss by tapping outside of the dialog
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog);
        dialog.show();
    }

    /**
     * The message id chooses what OK does, and for the permission messages the button id chooses
     * between asking again and opening settings.
     */
    fun showOKCanceltDialog(
        context: Context, detailMessageId: Int, buttonOKId: Int,
    ): Unit {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView: View = inflater.inflate(R.layout.dialog_warning_message, null)
        alertDialogBuilder.setView(dialogView)
        val btnOk: Button = dialogView.findViewById(R.id.ok_button)
        val btnCancel: Button = dialogView.findViewById(R.id.cancel_button)
        val cancelSeparator: View = dialogView.findViewById(R.id.separator_cancel)

        //Setup title
        val titleView = dialogView.findViewById<TextView>(R.id.title)
        val titleSeparator = dialogView.findViewById<View>(R.id.separator_title)
        titleView.visibility = View.GONE
        titleSeparator.visibility = View.GONE

        // Cancel is hidden only for the setup-geofencing message, whose OK already finishes the
        // activity. For every other message, Cancel dismisses and finishes the activity.
        if(detailMessageId != R.string.v2_mg_setup_geofencing) {
            btnCancel.visibility = View.VISIBLE
            cancelSeparator.visibility = View.VISIBLE
        }    else {
            btnCancel.visibility = View.GONE
            cancelSeparator.visibility = View.GONE
        }

        val text2: TextView = dialogView.findViewById(R.id.text2)
        text2.setText(UIHelper.getResString(detailMessageId))
        btnOk.setText(UIHelper.getResString(buttonOKId))

        mDialog = alertDialogBuilder.create()
        mDialog.setCancelable(false)               //disable dismiss by tapping outside of the dialog
        mDialog.setCanceledOnTouchOutside(false)

        btnOk.setOnClickListener(object: View.OnClickListener{
            @SuppressLint("InlinedApi")
            override fun onClick(view: View?) {
                when (detailMessageId) {
                    R.string.v2_mg_geo_enable_remember_me_automatically -> {
                        // Decrypt the stored username and password.
                        val userName = Objects.toString(
                            AES128Chiper.decrypt(
                                SharedPreferencesHelper(
                                    requireContext()
                                ).getLastLoginUserName(
                                    ""
                                )
                            ), ""
                        )
                        // Objects.toString with an empty default turns a null decrypt result into
                        // an empty string, so the emptiness check below also covers failed
                        // decryption.
                        val password = Objects.toString(
                            AES128Chiper.decrypt(
                                SharedPreferencesHelper(
                                    requireContext()
                                ).getPassword(
                                    ""
                                )
                            ), ""
                        )
        
                        // Save an encrypted username-to-password map as the User Credential cache.
                        if (userName.length > 0 && password.length > 0) {
                            // One-entry map; for username "u" and password "p" Gson yields
                            // {"u":"p"}, which is encrypted and stored as the whole credential
                            // map.
                            val userNameToCredentialMap = HashMap<String?, String?>()
                            userNameToCredentialMap.put(userName, password)
                        
                            val jsonUserNameToCredentialHashMap: String = Gson().toJson(userNameToCredentialMap);
        
                            SharedPreferencesHelper(requireContext()).putCredentialMap(
                                Objects.toString(
                                    jsonUserNameToCredentialHashMap.encryptedWithAES128(),
                                    ""
                                )
                            )
                        }
        
                        // Set whether or not the map was written, so the re-run below gets past
                        // the remember-me gate.
                        SharedPreferencesHelper(requireContext()).putIsUserRemembered(true)                      
                        checkAllSettingReady(context, requireActivity())
                    }
                    // v2_ok re-runs the runtime request; v2_hd_setting opens this app's system
                    // details page.
                    R.string.v2_mg_geo_loc_permission, R.string.v2_mg_geo_loc_permission_all_the_time -> when (buttonOKId) {
                        R.string.v2_ok -> {
                            askPermission();
                        }
                        R.string.v2_hd_setting -> {
                            val myAppSettings = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", requireActivity().packageName, null)
                            )
                            // Its result re-runs every gate, which reads the permission state
                            // afresh.
                            startActivityForResult(myAppSettings, RESULT_FOR_SYSTEM_PERMISSION)
                        }
                    }

                    // Geofencing is not set up on the panel yet, so OK only leaves the activity.
                    R.string.v2_mg_setup_geofencing -> {
                        finishCurrentActivity();
                    }
                    else -> {
                    }
                }
                // Dismissal happens after the chosen action for every message, including unmatched
                // ones.
                mDialog.dismiss()
                
            }
        })

        btnCancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                mDialog.dismiss()
                finishCurrentActivity()
            }
        })

        mDialogs.add(mDialog);
        mDialog.show()
    }

    /**
     * The post disables entering and exiting geofencing together. Only a response that passes
     * checkCommandResponseAndShowServerErrorToast leads on to a dialog or request; an error
     * response leads to nothing further.
     */
    private fun doClosePanelGeofencingSetting() {

        // Post - Disable geo-fencing on the panel
        var jsonObject = JSONObject();
        // The flags are sent as the strings "0", not as numbers.
        jsonObject.put("entering_enable", "0")
        jsonObject.put("exiting_enable", "0")


        sendRESTCommand(
            HomePortalCommands.GEOFENCING_POST, GlobalInfo.sToken, jsonObject,
            object : VolleyResponseListener(
                this,
                false
            ) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // IsNotCloseDoze and any other value fall to the empty branch and show
                        // nothing.
                        when (mDenyType) {
                            GeofenceSelectFragment.DenyType.IsNotPanelReady -> {
                                showOKCanceltDialog(
                                    requireContext(),
                                    R.string.v2_mg_setup_geofencing,
                                    R.string.v2_ok
                                )
                            }
                            GeofenceSelectFragment.DenyType.IsNotRememberMe -> {
                                showOKCanceltDialog(
                                    requireContext(),
                                    R.string.v2_mg_geo_enable_remember_me_automatically,
                                    R.string.v2_ok
                                )
                            }
                            // Mirrors the denial handling: from API 29 the dialog sends the user
                            // to settings; below, its OK asks again.
                            GeofenceSelectFragment.DenyType.IsNotPermisson -> {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    showOKCanceltDialog(
                                        requireContext(),
                                        R.string.v2_mg_geo_loc_permission_all_the_time,
                                        R.string.v2_hd_setting
                                    )
                                } else {
                                    showOKCanceltDialog(
                                        requireContext(),
                                        R.string.v2_mg_geo_loc_permission,
                                        R.string.v2_ok
                                    )
                                }
                            }
                            // No dialog here; the runtime prompt itself appears.
                            GeofenceSelectFragment.DenyType.IsNoNeedtoExplainPermission -> {
                                askPermission()
                            }
                            else -> {
                            }
                        }
                    }
                }
            }, object : VolleyErrorListener(
                this@GeofenceSelectFragment,
                false,
                HomePortalCommands.GEOFENCING_GET
            ) {
                // Left empty, so a failed post ends the flow with no dialog.
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {

                }
            }, false, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RESULT_FOR_SYSTEM_PERMISSION -> { // After user interacting with AppInfo in android system settings
                // Ignores resultCode, since the re-run reads the new permission state directly.
                checkAllSettingReady(requireContext(), requireActivity())
            }
            REQUEST_LOCATION -> {
                // Only cancellation is handled; accepting the location prompt does not re-run the
                // gates here.
                if(resultCode==Activity.RESULT_CANCELED){
                    finishCurrentActivity()
                }
            }
            REQUEST_BATTERY -> {
                // Result codes other than OK and CANCELED are ignored.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        checkAllSettingReady(requireContext(), requireActivity())
                    }
                    Activity.RESULT_CANCELED -> {
                        finishCurrentActivity()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The three codes differ so onActivityResult can tell the app-settings, location and
         * battery results apart; permission requests use their own code from Constants.
         */
        const val RESULT_FOR_SYSTEM_PERMISSION: Int = 1
        const val REQUEST_LOCATION: Int = 2
        const val REQUEST_BATTERY: Int = 3

        /**
         * Takes no arguments; all state comes from GlobalInfo and the shared preferences at view
         * creation.
         */
        fun newInstance(): GeofenceSelectFragment {
            return GeofenceSelectFragment()
        }
    }
}
