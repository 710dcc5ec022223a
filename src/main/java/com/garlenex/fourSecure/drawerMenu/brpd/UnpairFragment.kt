package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.brpd.ota.FirmwareUpdateActivity
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.register.Dealer
import org.json.JSONObject

/**
 * A paired BRPD device (UnpairActivity, from a paired row of BRPDFragment): its name, MAC, bound
 * zone and firmware. Unpair removes the stored bind after a confirmation. Update asks the server
 * for the device's firmware file (STATIC_BRPD_BIN_GET, data.url) and runs FirmwareUpdateActivity
 * with it; that screen answers result code 2 when the update did not finish.
 */
class UnpairFragment : CommandFragment() {

    private var mDeviceMac = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mDeviceMac = arguments?.getString(UnpairActivity.EXTRA_DEVICE_MAC) ?: ""
        val view = inflater.inflate(R.layout.fragment_brpd_unpair, container, false)
        val bind = BRPDDatabaseHandler(requireContext()).getBindByMac(GlobalInfo.sMacID, GlobalInfo.sUserID, mDeviceMac)
        view.findViewById<TextView>(R.id.name_text_view).text = bind?.name ?: ""
        view.findViewById<TextView>(R.id.mac_text_view).text = mDeviceMac
        view.findViewById<TextView>(R.id.device_id_text_view).text = bind?.device_id ?: ""
        view.findViewById<TextView>(R.id.firmware_text_view).text = bind?.firmwareVersion ?: ""
        view.findViewById<Button>(R.id.unpair_button).setOnClickListener { confirmUnpair() }
        view.findViewById<Button>(R.id.update_button).setOnClickListener { doGetFirmware() }
        return view
    }

    private fun confirmUnpair() {
        val dialog = DialogUtils.showCommonDialog(requireContext(), null, getString(R.string.v2_ok), getString(R.string.v2_cancel),
            getString(R.string.v2_mg_brpd_unpair_confirm), {
                BRPDDatabaseHandler(requireContext()).deleteBind(GlobalInfo.sMacID, GlobalInfo.sUserID, mDeviceMac)
                finishCurrentActivity()
            })
        mDialogs.add(dialog)
    }

    private fun doGetFirmware() {
        try {
            ApiCommandSender(this).doGetStaticBRPDBin(mDeviceMac.replace(":", ""), true, object : ApiCommandSender.OnSendCommandListener {
                override fun onPreExecute() {}

                override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (!checkCommandResponseAndShowServerErrorToast(responseJsonObject)) return
                    val url = responseJsonObject.optJSONObject("data")?.optString("url") ?: ""
                    if (url.isEmpty()) {
                        showUpdateFailed()
                        return
                    }
                    val intent = FirmwareUpdateActivity.newIntent(requireContext())
                    intent.putExtra(FirmwareUpdateActivity.EXTRA_KEY_FIRMWARE_URL, url)
                    intent.putExtra(UnpairActivity.EXTRA_DEVICE_MAC, mDeviceMac)
                    startActivityForResult(intent, REQUEST_FIRMWARE_UPDATE)
                }

                override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                    showUpdateFailed()
                }
            })
        } catch (e: Dealer.DealerIdNotFoundException) {
            // The firmware request names the dealer; a build without one can't ask for firmware.
            Helper.logExecptionStackTrace(e)
            showUpdateFailed()
        }
    }

    private fun showUpdateFailed() {
        mDialogs.add(DialogUtils.showCommonDialog(requireContext(), title = null, message = getString(R.string.v2_mg_ota_fail)))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_FIRMWARE_UPDATE && resultCode == RESULT_UPDATE_FAILED) {
            showUpdateFailed()
        }
    }

    companion object {
        private const val REQUEST_FIRMWARE_UPDATE = 10
        /** What FirmwareUpdateActivity answers for a cancelled or failed update. */
        private const val RESULT_UPDATE_FAILED = 2

        fun newInstance(mac: String): UnpairFragment {
            val fragment = UnpairFragment()
            fragment.arguments = Bundle().apply { putString(UnpairActivity.EXTRA_DEVICE_MAC, mac) }
            return fragment
        }
    }
}
