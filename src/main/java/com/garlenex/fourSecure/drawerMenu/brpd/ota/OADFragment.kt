/*
 * Copies a downloaded firmware image to the device over Bluetooth LE and closes the hosting
 * activity with a result code once the transfer ends. The work starts from onCreateView, so the
 * status text view is in place before any progress callback writes to it. BluetoothLeService
 * reports progress and completion through a listener; each report goes through mUiHandler and
 * touches the views only while the fragment is still added. A Timer runs a periodic task while the
 * transfer is under way, and onDestroy stops the timer and cancels the update however the screen
 * is left.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.ota

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import java.io.File
import java.io.IOException
import java.util.Timer

/**
 * Second step of FirmwareUpdateActivity: sends the file DownloadFragment downloaded
 * (argument FirmwareUpdateActivity.EXTRA_KEY_FILE_PATH) to the connected BRPD device through
 * BluetoothLeService and shows the percentage. The session token is extended while the transfer
 * runs. Success ends the activity with RESULT_OK; a failure or a cancel with result code 2.
 */
class OADFragment : CommandFragment() {

    private lateinit var mStatusTextView: TextView
    private var mTimer: Timer? = null
    private val mUiHandler = MUiHandlerLambda()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_update_process, container, false)
        view.findViewById<TextView>(R.id.description_text_view).text = getString(R.string.v2_mg_ota_keep_device_close)
        view.findViewById<ProgressBar>(R.id.indeterminate_progress_bar)
        mStatusTextView = view.findViewById(R.id.progress_status_text_view)
        // The text shows 0% until the service reports its first progress value.
        mStatusTextView.text = "0%"
        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            // Cancel only asks for confirmation. Confirming ends with FAILED, the same code a
            // failed transfer gives, so the caller cannot tell a cancel from a failure by its
            // result code.
            mDialogs.add(DialogUtils.showCommonDialog(requireContext(), null, getString(R.string.v2_yes), getString(R.string.v2_cancel),
                getString(R.string.v2_mg_confirm_cancel), { end(FAILED) }))
        }
        startTransfer()
        return view
    }

    private fun startTransfer() {
        val image = try {
            // If the path argument is missing, the empty path cannot be read and the IOException
            // leads here. A null image then makes started false.
            File(arguments?.getString(FirmwareUpdateActivity.EXTRA_KEY_FILE_PATH) ?: "").readBytes()
        } catch (e: IOException) {
            Helper.logExecptionStackTrace(e)
            null
        }
        // The checks short-circuit, so the service is only touched once the image has been read
        // and isReady is true. A false return from startFirmwareUpdate counts as a failed start.
        val started = image != null && BluetoothLeService.isReady() &&
            BluetoothLeService.getInstance().startFirmwareUpdate(image, object : BluetoothLeService.FirmwareListener {
                override fun onProgress(percent: Int) {
                    // A progress report of 37 becomes "37%".
                    mUiHandler.post { if (isAdded) mStatusTextView.text = String.format("%d%%", percent) }
                }

                override fun onFinished(success: Boolean) {
                    // Success returns RESULT_OK at once. A failure first shows the failure dialog,
                    // which ends with FAILED when dismissed.
                    mUiHandler.post { if (isAdded) { if (success) end(Activity.RESULT_OK) else showFailed() } }
                }
            })
        // If the start fails, no timer is created, so onDestroy has nothing to cancel except the
        // service request.
        if (!started) {
            showFailed()
            return
        }
        // The delay and the period are both TOKEN_EXTEND_PERIOD, so the first run comes one minute
        // after the start, not right away.
        mTimer = Timer().apply { schedule(MTimerTaskLambda(this@OADFragment)(), TOKEN_EXTEND_PERIOD, TOKEN_EXTEND_PERIOD) }
    }

    private fun showFailed() {
        // No button labels are passed. The only way out is the callback, which ends the activity
        // with FAILED.
        val dialog = DialogUtils.showCommonDialog(requireContext(), null, null, null, getString(R.string.v2_mg_ota_fail), { end(FAILED) })
        mDialogs.add(dialog)
    }

    private fun end(resultCode: Int) {
        // The result is set before finishing, so the caller receives it.
        activity?.setResult(resultCode)
        finishCurrentActivity()
    }

    override fun onDestroy() {
        mTimer?.cancel()
        // This runs on every exit, including success and the back button. It asks the service to
        // cancel the update whenever the service is ready.
        if (BluetoothLeService.isReady()) BluetoothLeService.getInstance().cancelFirmwareUpdate()
        super.onDestroy()
    }

    companion object {
        /**
         * 2 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so callers have to check for
         * this exact value.
         */
        private const val FAILED = 2
        /** The token is extended every minute during the transfer. */
        private const val TOKEN_EXTEND_PERIOD = 60_000L

        fun newInstance(): OADFragment = OADFragment()
    }
}
