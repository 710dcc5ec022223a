package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSelectFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * Wizard step that shows reset texts and a picture chosen by mType. Once both location permissions
 * are held, it moves on to a later setup step.
 */
class WifiSetupFragment1_WifiSetup : CommandFragment() {

    /**
     * Read only while the view is built and when Next is clicked. Values other than HPGW to VCP
     * and VDP3 leave the layout's own texts and image unchanged.
     */
    private var mType: Int = Constants.WIFI_SETUP_ITEM_HPGW
    var mIsEditIPCAm = false

    /**
     * Must be called before onCreateView. A later call changes only where Next leads, not the
     * texts or picture already shown.
     */
    fun setType(type: Int) {
        this.mType = type
    }
    
    fun setIsEdit(bEdit: Boolean) {
        mIsEditIPCAm = bEdit
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wifi_setup1_5_secom_z1, container, false)

        val nextButton = view.findViewById<Button>(R.id.next_button)

        val descriptionA = view.findViewById<TextView>(R.id.descriptionA)
        val descriptionB = view.findViewById<TextView>(R.id.descriptionB)
        val imageView = view.findViewById<ImageView>(R.id.app_image_view)
        // The device type picks the reset picture
        when (mType) {
            Constants.WIFI_SETUP_ITEM_HPGW -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_ap_duration)
                descriptionB.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                imageView.setImageResource(R.drawable.factory_reset_h)
            }
            Constants.WIFI_SETUP_ITEM_Z1 -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_ap_duration)
                descriptionB.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                imageView.setImageResource(R.drawable.factory_reset_z1)
            }
            Constants.WIFI_SETUP_ITEM_R3 -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_ap_duration)
                descriptionB.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                imageView.setImageResource(R.drawable.factory_reset_ipcam_1)
            }
            Constants.WIFI_SETUP_ITEM_R1 -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_ap_duration)
                descriptionB.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                imageView.setImageResource(R.drawable.factory_reset_ipcam_2)
            }
            // VDP3, VDP_A1 and VCP show the reset texts and pictures of
            // WifiSetupFragment1_FactoryReset.
            Constants.WIFI_SETUP_ITEM_VDP3 -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_reset_instructions_vdp)
                descriptionB.text = getString(R.string.v2_wifi_wizard_next_step)
                imageView.setImageResource(R.drawable.factory_reset_vdp3)
            }
            Constants.WIFI_SETUP_ITEM_VDP_A1 -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_reset_instructions_vdp)
                descriptionB.text = getString(R.string.v2_wifi_wizard_next_step)
                imageView.setImageResource(R.drawable.factory_reset_vdp_a1)
            }
            Constants.WIFI_SETUP_ITEM_VCP -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_reset_instructions_vcp)
                descriptionB.text = getString(R.string.v2_wifi_wizard_next_step)
                imageView.setImageResource(R.drawable.factory_reset_vcp)
            }
        }

        // Both permissions are checked again at click time because the user may have answered the
        // dialog since creation. If either is missing, the user is sent to the leave-app
        // description instead of any scan step.
        nextButton.setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // HPGW and R1 go straight to the auto-scan step whatever the flavor's QR code
                // setting. This branch uses its own tagged transaction rather than UIHelper.
                if (mType == Constants.WIFI_SETUP_ITEM_HPGW || mType == Constants.WIFI_SETUP_ITEM_R1)
                {
                    requireActivity().supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(R.id.fragment_container, WifiSetupFragment2_5_AutoScanIPCamAP.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP)
                        .commit()
                }
                else if (FlavorFactory.getFlavorInstance().isShowQRcodeSetup())
                {
                    // With QR setup shown, R3 skips route selection only when the flavor also
                    // hides this QR code. Every other type reaches route selection.
                    if (FlavorFactory.getFlavorInstance().isHideR3QRcode() && mType == Constants.WIFI_SETUP_ITEM_R3)
                    {
                        // R3 QR code hidden: skip the QR code setup
                        UIHelper.replaceFragmentWithAnimationNext(
                            activity as SingleFragmentActivity, WifiSetupFragment2_5_AutoScanIPCamAP.newInstance()
                        )
                    }
                    else {
                        UIHelper.replaceFragmentWithAnimationNext(
                            activity as SingleFragmentActivity, WifiSetupFragment2_SelectRouteToSetup.newInstance()
                        )
                    }
                }
                else {
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity, WifiSetupFragment2_5_AutoScanIPCamAP.newInstance()
                    )
                }
            }
            else {
                UIHelper.replaceFragmentWithAnimationNext(
                    activity as SingleFragmentActivity, WifiSetupFragment2_LeaveAppDescription.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION
                )
            }
        }

        // Shown on every view creation while either permission is missing. The dialog cannot be
        // cancelled, so OK is the only way to close it.
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            ||
            ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            LogUtils.w("climax.4secure", "[WifiSetupFragment1_WifiSetup][onCreateView] permission.ACCESS_COARSE_LOCATION not granted ")
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(R.string.v2_mg_android_permission_request)
            builder.setMessage(R.string.v2_mg_android_permission_coarse_location)
            // The code must match the request code handled in onRequestPermissionsResult.
            builder.setPositiveButton(R.string.v2_ok) { _, _ -> requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), Constants.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION) }
            val dialog = builder.create()
            dialog.setCancelable(false)
            mDialogs.add(dialog)
            dialog.show()
        } else {
            // With both permissions held, location must also be switched on; the system prompt's
            // answer comes back to onActivityResult under request code 2.
            GeofenceSelectFragment.newInstance().createLocationRequest(requireActivity())
        }

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Declining the location-settings prompt closes the wizard.
        if (requestCode == GeofenceSelectFragment.REQUEST_LOCATION && resultCode == Activity.RESULT_CANCELED) {
            finishCurrentActivity()
        }
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        LogUtils.i("climax.4secure", "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] requescode = $requestCode")
        when (requestCode) {
            // A grant of coarse location starts the location-settings request. Navigation does not
            // change here because the Next click checks the permissions again.
            Constants.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission is granted.
                    LogUtils.i("climax.4secure", "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION granted")
                    GeofenceSelectFragment.newInstance().createLocationRequest(requireActivity())
                } else {
                    // Permission denied
                    LogUtils.w("climax.4secure", "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION rejected")
                }
            }
        }
    }

    companion object {

        /**
         * Returns mType HPGW and mIsEditIPCAm false until setType and setIsEdit are called.
         */
        fun newInstance(): WifiSetupFragment1_WifiSetup {
            return WifiSetupFragment1_WifiSetup()
        }
    }
}
