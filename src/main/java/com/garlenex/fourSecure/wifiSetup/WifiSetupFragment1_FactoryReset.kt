/*
 * Shows the factory-reset step of the Wi-Fi setup wizard, choosing the instruction text and
 * picture from mType, and picks the next wizard screen from the location-permission state.
 * onCreateView inflates the layout, fills it through setupDescription and wires the next button.
 * It then either starts a location request through GeofenceSelectFragment or shows a dialog that
 * asks for coarse and fine location together. Answers come back through
 * onRequestPermissionsResult, which repeats the location request once coarse is granted, and
 * onActivityResult, which calls finishCurrentActivity when the location-settings prompt is
 * cancelled. setType has to be called before the view is built for the picture and texts to match.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSelectFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * Factory reset step for types VDP3, VDP_A1 and VCP. Next leads to route selection or auto-scan,
 * or to the leave-app description when location permissions are missing.
 */
class WifiSetupFragment1_FactoryReset : CommandFragment() {

    /**
     * Defaults to VDP3, so an instance made without setType shows the vdp3 picture.
     */
    var mType: Int = Constants.WIFI_SETUP_ITEM_VDP3

    /**
     * Only stores the value. setupDescription reads mType once in onCreateView, while the
     * next-button handler reads it on each click, so a later call changes the routing but not the
     * texts or picture already shown.
     */
    fun setType(type: Int) {
        this.mType = type
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_wifi_factory_reset, container, false)

        setupDescription(view)

        // Permissions are checked again on every click instead of reusing the check below, so a
        // grant that arrives after the view was built still leads to route selection or auto-scan.
        view.findViewById<View>(R.id.next_button).setOnClickListener {

            // Both coarse and fine must be granted. If only coarse is granted, the else branch
            // runs and the user is sent to the leave-app description.
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // VCP always goes to auto-scan, even when the flavor shows QR code setup.
                if (FlavorFactory.getFlavorInstance().isShowQRcodeSetup() && mType != Constants.WIFI_SETUP_ITEM_VCP) {
                    // For example, VDP_A1 in a flavor that shows QR code setup comes here, while
                    // the same type in a flavor without it goes to auto-scan.
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity, WifiSetupFragment2_SelectRouteToSetup.newInstance()
                    )
                } else {
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity, WifiSetupFragment2_5_AutoScanIPCamAP.newInstance()
                    )
                }
            } else {
                // Only this branch passes a tag to the replace call; the other two replace without
                // one.
                UIHelper.replaceFragmentWithAnimationNext(
                    activity as SingleFragmentActivity, WifiSetupFragment2_LeaveAppDescription.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION
                )
            }
        }

        // Runs each time the view is created, so a recreated view shows the permission dialog
        // again while either permission is still missing.
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // A new GeofenceSelectFragment is created only to call createLocationRequest with the
            // host activity and is not added to the screen here. onActivityResult below handles
            // the REQUEST_LOCATION code.
            val fragment = GeofenceSelectFragment.newInstance()
            fragment.createLocationRequest(requireActivity())
        } else {
            LogUtils.w("climax.4secure", "[WifiSetupFragment1_WifiSetup][onCreateView] permission.ACCESS_COARSE_LOCATION not granted ")
            // The dialog's action asks for both permissions under one request code, coarse first
            // and fine second. onRequestPermissionsResult relies on that order when it reads
            // grantResults by index.
            DialogUtils.showCommonDialog(
                context,
                getString(R.string.v2_mg_android_permission_request),
                getString(R.string.v2_ok),
                null,
                getString(R.string.v2_mg_android_permission_coarse_location),
                { requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), Constants.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION) })
        }

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only the location-settings request is handled. RESULT_CANCELED calls
            // finishCurrentActivity, and RESULT_OK and other codes do nothing.
            GeofenceSelectFragment.REQUEST_LOCATION -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // All required changes were successfully made
                    }
                    Activity.RESULT_CANCELED ->                         // The user was asked to change settings, but chose not to
                        finishCurrentActivity()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        // Logs every request code, including codes that the when below ignores.
        LogUtils.i(
            "climax.4secure",
            "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] requescode = $requestCode"
        )
        when (requestCode) {
            Constants.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()) {
                    // Index 0 is coarse location, the first entry of the array requested from the
                    // dialog. Granting it alone is enough to start the location request again.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission is granted.
                        LogUtils.i("climax.4secure", "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION granted")
                        val fragment = GeofenceSelectFragment.newInstance()
                        fragment.createLocationRequest(requireActivity())
                    }
                    // The fine-location result is only logged. Nothing else here depends on it,
                    // although the next button still needs it to leave the leave-app route.
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // Permission is granted.
                        LogUtils.i("climax.4secure", "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_FINE_LOCATION granted")
                    }
                } else {
                    // Permission denied
                    LogUtils.w("climax.4secure", "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION rejected")
                }
            }
        }
    }

    /**
     * Fills the description, second text and picture from mType. VDP3 and VDP_A1 share texts and
     * differ only in picture, and other values leave the layout defaults.
     */
    private fun setupDescription(v: View) {
        // The three views are filled only for the three known types. Any other mType keeps the
        // text and image from the inflated layout.
        val thisDescription = v.findViewById<TextView>(R.id.description)
        val descriptionB = v.findViewById<TextView>(R.id.description2)
        val imageView = v.findViewById<ImageView>(R.id.app_image_view)
        when (mType) {
            Constants.WIFI_SETUP_ITEM_VDP3 -> {
                thisDescription.text = getString(R.string.v2_wifi_wizard_reset_instructions_vdp)
                descriptionB.text = getString(R.string.v2_wifi_wizard_next_step)
                imageView.setImageResource(R.drawable.factory_reset_vdp3)
            }
            Constants.WIFI_SETUP_ITEM_VDP_A1 -> {
                thisDescription.text = getString(R.string.v2_wifi_wizard_reset_instructions_vdp)
                descriptionB.text = getString(R.string.v2_wifi_wizard_next_step)
                imageView.setImageResource(R.drawable.factory_reset_vdp_a1)
            }
            Constants.WIFI_SETUP_ITEM_VCP -> {
                thisDescription.text = getString(R.string.v2_wifi_wizard_reset_instructions_vcp)
                descriptionB.text = getString(R.string.v2_wifi_wizard_next_step)
                imageView.setImageResource(R.drawable.factory_reset_vcp)
            }
        }
    }

    companion object {

        /**
         * mType stays VDP3 until setType is called.
         */
        fun newInstance(): WifiSetupFragment1_FactoryReset {
            return WifiSetupFragment1_FactoryReset()
        }
    }
}
