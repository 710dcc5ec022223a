/*
 * Shows a full-screen QR code for Wi-Fi setup data passed in the fragment arguments, and holds the
 * bitmap builder that the result screen also calls. createQRCodeBitmap writes the data as JSON in
 * one of two layouts, picked by the global setup type, then renders that string as a 250dp square
 * code with a one-module margin. The popup keeps its own bitmap in a field, recycles it in
 * onDestroy, and its close button pops the back stack.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.google.zxing.EncodeHintType

import net.glxn.qrgen.android.QRCode

import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment4_1_QRcode_Popup : CommandFragment() {
    companion object {
        fun newInstance(): WifiSetupFragment4_1_QRcode_Popup {
            return WifiSetupFragment4_1_QRcode_Popup()
        }

        /**
         * checkIsDefault matches these two values, and the short-key layout leaves out an auth or
         * hidden field that equals one of them.
         */
        const val DEFUALT_VALUE_WPA2 = "WPA2PSK"
        const val DEFUAT_VALUE_HIDDEN = "0"
    }

    /**
     * Set only in onCreateView; bitmaps drawn for the result screen are returned and never stored
     * here.
     */
    private lateinit var mQRcodebitmap: Bitmap

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.dialog_full_screen_qr_code, container, false)

        val qrCodeImgaeView = rootView.findViewById<ImageView>(R.id.qrcode_imageview) as ImageView
        val closeButton = rootView.findViewById<View>(R.id.close_button)

        // get qr code data
        val qrCodeGenerateData: QRCodeGenerateData =
            arguments!!.getSerializable(WifiSetupFragment4_QRcode_Result.KEY_EXTRA_QRCODE_DATA) as QRCodeGenerateData
        // The arguments must hold a QRCodeGenerateData under the result screen's key, as its
        // manual button supplies; without a bundle the !! above throws.
        mQRcodebitmap = createQRCodeBitmap(qrCodeGenerateData, resources)
        qrCodeImgaeView.setImageBitmap(mQRcodebitmap)

        closeButton.setOnClickListener {
            // The result screen adds this popup with addToBackStack, so popping goes back to that
            // screen.
            fragmentManager?.popBackStackImmediate()
        }
        return rootView
    }

    /** Also draws the result screen's code, which passes its own resources. */
    internal fun createQRCodeBitmap(qrCodeGenerateData: QRCodeGenerateData, resources: Resources): Bitmap {
        val qrCodeJSONObject = JSONObject()
        // VDP3 setup uses the short-key format and omits default values
        if (GlobalInfo.sWifiSetupType != Constants.WIFI_SETUP_ITEM_VDP3) {
            try {
                // The long-key layout writes all five fields, e.g.
                // {"ssid":"Home","auth":"OPEN","wpapsk":"","hidden":"0","mac":...}.
                qrCodeJSONObject.put("ssid", qrCodeGenerateData.ssid)
                qrCodeJSONObject.put("auth", qrCodeGenerateData.auth)

                // An OPEN network carries an empty key instead of whatever password was stored.
                if (qrCodeGenerateData.auth == "OPEN") qrCodeJSONObject.put(
                    "wpapsk",
                    ""
                ) else qrCodeJSONObject.put("wpapsk", qrCodeGenerateData.password)

                qrCodeJSONObject.put("hidden", qrCodeGenerateData.hidden)
                qrCodeJSONObject.put("mac", qrCodeGenerateData.mac)

            } catch (e: JSONException) {
                // Fields added before the failure stay, so a partial object is still encoded.
                Helper.logExecptionStackTrace(e)
            }
        }
        else {
            try {
                qrCodeJSONObject.put("s", qrCodeGenerateData.ssid)
                // Example: auth "WPA2PSK" with hidden "0" gives only {"s":...,"w":...,"m":...},
                // with neither "a" nor "h".
                if (!checkIsDefault(qrCodeGenerateData.auth)) {
                    qrCodeJSONObject.put("a", qrCodeGenerateData.auth)
                }
                if (qrCodeGenerateData.auth == "OPEN"){
                    qrCodeJSONObject.put("w", "")
                } else {
                    qrCodeJSONObject.put("w", qrCodeGenerateData.password)
                }

                if (!checkIsDefault(qrCodeGenerateData.hidden)) {
                    qrCodeJSONObject.put("h", qrCodeGenerateData.hidden)
                }
                qrCodeJSONObject.put("m", qrCodeGenerateData.mac)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }

        val qrCodeJSONString = qrCodeJSONObject.toString()

        // generate qrcode bitmap
        val qrcode = QRCode.from(qrCodeJSONString)
        // 250dp converted to pixels for the screen density, e.g. density 3.0 gives a 750 x 750 px
        // code.
        val mWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 250f,
            resources.displayMetrics
        ).toInt()
        qrcode.withSize(mWidth, mWidth)
        // A quiet-zone margin of one module around the code.
        qrcode.withHint(EncodeHintType.MARGIN, 1)
        val qrcodebitmap: Bitmap = qrcode.bitmap()

        return qrcodebitmap
    }

    /**
     * An exact, case-sensitive match against either constant, whichever field is passed in.
     */
    private fun checkIsDefault(value: String): Boolean {
        var result = false
        when (value) {
            DEFUALT_VALUE_WPA2, DEFUAT_VALUE_HIDDEN-> {
                result = true
            }
        }
        return result
    }

    override fun onDestroy() {
        super.onDestroy()
        // Recycle the bitmap data
        if (!mQRcodebitmap.isRecycled) {
            mQRcodebitmap.recycle()
            System.gc()
        }
    }
}
