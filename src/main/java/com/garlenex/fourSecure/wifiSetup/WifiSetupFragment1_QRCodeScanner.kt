/*
 * Runs the QR step of Wi‑Fi setup: onCreateView puts a ZXing scanner view with a custom finder
 * into the layout's content frame and wires the flash and manual‑setup buttons. onResume makes
 * this fragment the result handler and starts the camera once camera permission is granted, and
 * onPause stops it. When a code is read, handleResult picks a decoder by
 * GlobalInfo.sWifiSetupType, turns the text into a serial number and safety code pair, and passes
 * it in the arguments of WifiSetupFragment2_QRScan_Result. Two seconds later the preview is
 * resumed so the view can deliver results again.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.zxing.Result
import me.dm7.barcodescanner.core.IViewFinder
import me.dm7.barcodescanner.zxing.ZXingScannerView

class WifiSetupFragment1_QRCodeScanner : CommandFragment(), ZXingScannerView.ResultHandler {
    /**
     * Last flash state this fragment asked for; the button toggles on this value rather than
     * reading the state back from the view.
     */
    private var mFlash = false
    /**
     * Set on the first permission request so that later onResume calls do not prompt again.
     */
    private var mCameraPermissionRequested = false
    private lateinit var mScannerView: ZXingScannerView

    companion object {
        fun newInstance(): WifiSetupFragment1_QRCodeScanner {
            return WifiSetupFragment1_QRCodeScanner()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_wifi_setup1_qr_code_scan, container, false)
        val contentFrame = rootView.findViewById<View>(R.id.content_frame) as ViewGroup
        val btnFlash = rootView.findViewById<Button>(R.id.flash_button)
        val btnManualSetup = rootView.findViewById<Button>(R.id.manual_button)

        // Manual setup is hidden for Hikvision setup
        btnManualSetup.visibility = if (GlobalInfo.sWifiSetupType == Constants.WIFI_SETUP_ITEM_HV) View.GONE else View.VISIBLE

        // An anonymous subclass is the hook for replacing the library's default frame with
        // CustomViewFinderView.
        mScannerView = object : ZXingScannerView(requireContext()) {
            override fun createViewFinderView(context: Context): IViewFinder {
                return CustomViewFinderView(context)
            }
        }

        btnManualSetup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val activity = activity as SingleFragmentActivity
                // The manual path opens the result screen with no arguments, so it receives no
                // key_qrcode_data entry.
                UIHelper.replaceFragmentWithAnimationNext(activity, WifiSetupFragment2_QRScan_Result.newInstance())
            }
        })

        btnFlash.setOnClickListener(object : View.OnClickListener {

            override fun onClick(p0: View?) {
                if (mFlash == false) {
                    mScannerView.setFlash(true)
                    mFlash = true
                } else {
                    mScannerView.setFlash(false)
                    mFlash = false
                }

            }

        })


        // The scanner is created in code, so it only appears once it is added to the frame here.
        contentFrame.addView(mScannerView)
        return rootView
    }

    /**
     * Returns false while the request is pending. Once the permission dialog closes, onResume runs
     * again and the check is repeated; the dialog is only shown once per fragment.
     */
    private fun cameraPermitted(activity: Activity): Boolean {
        return if (ActivityCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!mCameraPermissionRequested) {
                mCameraPermissionRequested = true
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 100)
            }
            false
        } else {
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // The handler is registered before the camera starts so that the first decoded code
        // reaches handleResult.
        mScannerView.setResultHandler(this) // Register ourselves as a handler for scan results.
        val activity = requireActivity()
        if (cameraPermitted(activity)) {
            mScannerView.startCamera()  // Start camera on resume
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera whenever the fragment leaves the foreground; onResume starts it
        // again.
        mScannerView.stopCamera()
    }

    /**
     * DH setup uses the SN/SC decoder. HV and EZ use the line-based decoder. Any other
     * type forwards empty data.
     */
    override fun handleResult(rawResult: Result?) {
        if (rawResult != null) {
            val qrCodeDahuaData: QRCodeDahuaData
            when (GlobalInfo.sWifiSetupType) {
                Constants.WIFI_SETUP_ITEM_DH -> {
                    qrCodeDahuaData = decodeDahuaData(rawResult.text)
                }

                Constants.WIFI_SETUP_ITEM_HV -> {
                    qrCodeDahuaData = decodeHikvisionData(rawResult.text)
                }

                Constants.WIFI_SETUP_ITEM_EZ -> {
                    qrCodeDahuaData = decodeHikvisionData(rawResult.text)
                }
                else -> {
                    qrCodeDahuaData = QRCodeDahuaData("", "")
                }
            }
            
            val fragment2 = WifiSetupFragment2_QRScan_Result.newInstance()
            val args = Bundle()
            // Changing this key also means changing whatever reads these arguments on the result
            // screen.
            args.putSerializable("key_qrcode_data", qrCodeDahuaData)
            fragment2.arguments = args
            val activity = activity as SingleFragmentActivity
            UIHelper.replaceFragmentWithAnimationNext(activity, fragment2)
        }
        // This is posted even when rawResult is null, so the preview is resumed in every case.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // Wait 2 seconds to resume the camera.
                mScannerView.resumeCameraPreview(this@WifiSetupFragment1_QRCodeScanner)
            }
        }, 2000)
    }

    private fun decodeDahuaData(rawText: String): QRCodeDahuaData {
        var serialNo = ""
        var safetyCode = ""
        // Text without "SN:" is taken whole as the serial number, and the safety code stays empty.
        if (false == rawText.contains("SN:")) {
            serialNo = rawText
        } else {
            // For "SN:ABC,SC:XYZ" the split gives [SN, ABC, SC, XYZ]. At i=0 serialNo becomes ABC,
            // and at i=2 safetyCode becomes XYZ.
            val rslt = rawText.split(":", ",")
            // Stopping one short of the end keeps rslt[i + 1] in range.
            for (i in 0 until rslt.size - 1) {
                if (rslt[i].contains("SN")) {
                    serialNo = rslt[i + 1]
                }
                if (rslt[i].contains("SC")) {
                    safetyCode = rslt[i + 1]
                }
            }
        }

        return QRCodeDahuaData(serialNo, safetyCode)
    }

    private fun decodeHikvisionData(rawText: String): QRCodeDahuaData {
        var serialNo = ""
        var safetyCode = ""
        LogUtils.d("climax.4secure", "rawText = $rawText")
        if (!rawText.isBlank()) {
            // At each position the first matching delimiter in this list wins, so "\r\n" is one
            // break and not two. For "HEAD\r\nSER\r\nCODE" the result is [HEAD, SER, CODE].
            val rslt = rawText.split("\n\r", "\r\n", "\r", "\n")
            if (!rslt.isEmpty()) {
                try {
                    // The second line is the serial number and the third is the safety code. The
                    // first line is ignored.
                    serialNo = rslt[1]
                    safetyCode = rslt[2]
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                    Helper.logExecptionStackTrace(e)
                }

            }
        }

        return QRCodeDahuaData(serialNo, safetyCode)
    }
}
