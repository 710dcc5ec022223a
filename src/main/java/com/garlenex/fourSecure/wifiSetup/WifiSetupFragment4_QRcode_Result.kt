/*
 * Final Wi-Fi wizard screen that shows a QR code built from the setup data in its arguments and
 * decides where the OK button leads. OK either restarts the login flow or just finishes the
 * activity, based on the app type and on how the wizard was entered. The manual button passes the
 * same data to the full-screen popup, which replaces this fragment and sits on the back stack. An
 * options-menu cancel item is hidden when created; when selected, it asks before finishing the
 * wizard.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentTransaction

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.LoginActivity

class WifiSetupFragment4_QRcode_Result : CommandFragment() {
    companion object {
        fun newInstance(): WifiSetupFragment4_QRcode_Result {
            return WifiSetupFragment4_QRcode_Result()
        }

        /**
         * Arguments key read here and by the popup; both expect a serializable QRCodeGenerateData.
         */
        const val KEY_EXTRA_QRCODE_DATA = "key_extra_qrcode_data"
        const val KEY_EXTRA_QRCODE_BITMAP = "key_extra_qrcode_bitmap"
    }


    /**
     * Kept so the cancel item's visibility can be changed after onCreateOptionsMenu hides it.
     */
    private var mMenuItemCancelButton: MenuItem? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_wifi_setup4_qrcode_result, container, false)

        // support option menu
        setHasOptionsMenu(true)

        val okButton = rootView.findViewById<View>(R.id.ok_button) as Button
        val manualButton = rootView.findViewById<View>(R.id.manual_button)
        val qrCodeImgaeView = rootView.findViewById<ImageView>(R.id.qrcode_imageview) as ImageView

        // distance string
        val distanceTextView = rootView.findViewById<TextView>(R.id.distance_texview) as TextView


        val flavor = FlavorFactory.getFlavorInstance()
        // Only flavors with this flag replace the layout's distance text with a fixed inch string.
        if (flavor.isReplaceInchInQRcode) {
            distanceTextView.setText("8\" apart")
        }

        // get qr code data
        val qrCodeGenerateData: QRCodeGenerateData =
            arguments!!.getSerializable(KEY_EXTRA_QRCODE_DATA) as QRCodeGenerateData
        // A new popup instance is used only to call createQRCodeBitmap; it is never attached, so
        // its bitmap field stays unset and this bitmap is not recycled by it.
        qrCodeImgaeView.setImageBitmap(WifiSetupFragment4_1_QRcode_Popup().createQRCodeBitmap(qrCodeGenerateData, resources))


        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 4Secure and 4Both restart login only when the wizard was entered from login;
                // 4Door always does; any other type just finishes. The cast assumes the host is
                // WifiSetupActivity.
                var startLoginFlow = false
                when (AppType.current) {
                    AppType._4Secure -> if ((activity as WifiSetupActivity?)!!.mSource === WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                        // user access WifiSetupActivity from Login activity, need to start Login flow
                        startLoginFlow = true
                    }
                    AppType._4Both -> if ((activity as WifiSetupActivity?)!!.mSource === WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                        // user access WifiSetupActivity from Login activity, need to start Login flow
                        startLoginFlow = true
                    }
                    else -> {}
                }
                if (startLoginFlow || AppType.current === AppType._4Door) {
                    // in login flow, should go to login activity
                    requireActivity().finishAffinity()

                    // reset static items
                    UIHelper.logoutOrQuitCleanUpStaticItems()

                    // back to login activity
                    val intent = LoginActivity.newIntent(MyApplication.Companion.instance!!)
                    MyApplication.Companion.instance!!.startActivity(intent)
                } else {
                    // other flow, just finish
                    finishCurrentActivity()
                }
            }
        })

        manualButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val args = Bundle()

                // pass qr code data to Fragment
                args.putSerializable(KEY_EXTRA_QRCODE_DATA, qrCodeGenerateData)

                val dialog: WifiSetupFragment4_1_QRcode_Popup = WifiSetupFragment4_1_QRcode_Popup.Companion.newInstance()
                dialog.setArguments(args)

                // show full screen qr code fragment
                val fm = activity!!.getSupportFragmentManager()
                val ft: FragmentTransaction = fm.beginTransaction()
                val removeTag: String? = tag
                // This fragment's tag names both the replaced entry and the back stack entry; the
                // popup's close button pops back to this screen.
                ft.replace(R.id.fragment_container, dialog, removeTag)
                ft.addToBackStack(removeTag)
                ft.commit()
            }
        })

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The base menu is created first, then the cancel item is added on top of it.
        inflater.inflate(R.menu.menu_cancel_button, menu)

        mMenuItemCancelButton = menu.findItem(R.id.cancel_button)
        mMenuItemCancelButton?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the cancel item is handled here; other ids fall through to super.
        when (item.getItemId()) {
            R.id.cancel_button -> {
                showExitWizardDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showExitWizardDialog() {
        // The dialog has no negative button, so dismissing it leaves the wizard open.
        val builder: androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        builder.setTitle("")
        builder.setMessage(R.string.v2_wifi_wizard_exit_alert)
        builder.setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                requireActivity().finish()
            }
        })

        val dialog: androidx.appcompat.app.AlertDialog = builder.create()
        // Recorded in the base fragment's mDialogs list before it is shown.
        mDialogs.add(dialog)
        dialog.show()
    }
}
