/*
 * Downloads a firmware file from the URL in the host activity's intent and shows its percent
 * progress, then hands the saved file path to an OADFragment in the same activity. The download
 * starts from onCreateView and is cancelled in onDestroy. Cancelling deletes the partial file on a
 * background thread and shows a failure dialog. While the view exists, a receiver listens for a
 * low-battery broadcast. Every dialog here that ends the flow finishes the activity with result 2
 * and is kept in mDialogs.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.utils.DownloadAsyncTask
import java.io.File
import java.io.IOException

class DownloadFragment : CommandFragment() {

    private lateinit var mDescriptionTextView: TextView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mStatusTextView: TextView
    private lateinit var mCancelButton: Button

    /**
     * If the intent carries no URL this stays null, downloadFile starts nothing and the status
     * text never changes.
     */
    private var mLink: String? = null
    /**
     * Kept so downloadFile starts at most one task and onDestroy can cancel it.
     */
    private var mDownloadAsyncTask: DownloadAsyncTask? = null

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it reacts only while the
     * view exists.
     */
    private val mGattReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_LOW_BATTERY" -> {
                    // getString and the dialog need the fragment attached to a context.
                    if (!isAdded) return
                    val dialog = DialogUtils.showCommonDialog(context, null, null, null,
                        getString(R.string.v2_mg_ota_lowb),{
                            activity?.setResult(2)
                            finishCurrentActivity()
                        })
                    // The dialog cannot be dismissed, so its button, which finishes the activity,
                    // is the only way out.
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    mDialogs.add(dialog)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Read before downloadFile below, which does nothing while this is null.
        mLink = activity?.intent?.getStringExtra(FirmwareUpdateActivity.EXTRA_KEY_FIRMWARE_URL)

        val view = inflater.inflate(R.layout.fragment_update_process, container, false)

        mDescriptionTextView = view.findViewById(R.id.description_text_view)
        mDescriptionTextView.text = getString(R.string.v2_mg_ota_keep_device_close)

        mProgressBar = view.findViewById(R.id.indeterminate_progress_bar)

        mStatusTextView = view.findViewById(R.id.progress_status_text_view)

        mCancelButton = view.findViewById(R.id.cancel_button)
        mCancelButton.setOnClickListener {
            showConfirmExitDialog()
        }

        // This runs again each time the view is recreated, but the null check in downloadFile
        // keeps a live task from being started twice.
        downloadFile()

        // RECEIVER_NOT_EXPORTED is passed only from API 33 up, where the flag exists, and limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            requireActivity().registerReceiver(mGattReceiver, makeGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireActivity().registerReceiver(mGattReceiver, makeGattIntentFilter())
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        // Closing the screen stops the download; a pause alone lets it run on.
        mDownloadAsyncTask?.let {
            it.cancel(true)
            mDownloadAsyncTask = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Matches the single registration in onCreateView.
        requireActivity().unregisterReceiver(mGattReceiver)
    }

    private fun makeGattIntentFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("com.example.bluetooth.le.ACTION_LOW_BATTERY")
        return filter
    }

    private fun createDownloadTask(): DownloadAsyncTask {
        val task = DownloadAsyncTask(object : DownloadAsyncTask.OnDownloadListener {

            override fun onPreExecute() {
                mStatusTextView.text = "0%"
            }

            override fun onProgressUpdate(downloadInfo: DownloadAsyncTask.DownloadInfo) {
                // The float casts avoid integer division, which would give 0 until the download
                // ends; for example 512 of 2048 bytes gives 0.25 × 100, which shows as "25%".
                val progress = (downloadInfo.progressSize.toFloat() / downloadInfo.totalSize.toFloat() * 100).toInt()
                LogUtils.d("climax.4secure", "progress = $progress")
                // Progress can arrive after the fragment is detached, when the view may no longer
                // be shown.
                if (isAdded) {
                    mStatusTextView.text = String.format("%d%%", progress)
                }
            }

            override fun onPostExecute(filePath: String) {
                LogUtils.d("climax.4secure", "[onPostExecute()] filePath = $filePath")

                // On success the downloaded path goes to the next step under EXTRA_KEY_FILE_PATH.
                val fragment: Fragment = OADFragment.newInstance()
                val bundle = Bundle()
                bundle.putString(FirmwareUpdateActivity.EXTRA_KEY_FILE_PATH, filePath)
                fragment.arguments = bundle
                // The cast requires the host to be a SingleFragmentActivity.
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, fragment)
            }

            // Runs after cancel(true), such as the one in onDestroy, so the partial download is
            // removed.
            override fun onCancelled(filePath: String) {
                LogUtils.d("climax.4secure", "[onCancelled()] filePath = $filePath")

                // The file is deleted off the main thread so file I/O does not block the UI.
                Thread { // delete temp file.
                    try {
                        val file = File(filePath)
                        if (file.exists()) {
                            file.delete()
                            LogUtils.d("climax.4secure", "Removed file: ${file.absolutePath}")
                        }
                    } catch (e: IOException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }.start()


                // The failure dialog is shown only while attached, and like the low-battery dialog
                // it cannot be dismissed.
                if (isAdded) {
                    val dialog = DialogUtils.showCommonDialog(context, null, null, null,
                        getString(R.string.v2_mg_ota_fail),{
                            activity?.setResult(2)
                            finishCurrentActivity()
                        })
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    mDialogs.add(dialog)
                }
            }
        })

        // Uses the app-specific external Downloads folder; if that is unavailable (null), the task
        // keeps its own default directory.
        val dirPath = context!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (dirPath != null) {
            task.directory = dirPath
        }

        return task
    }

    private fun downloadFile() {
        if (mDownloadAsyncTask == null) {
            mLink?.let {
                mDownloadAsyncTask = createDownloadTask()
                // The thread-pool executor runs this in parallel instead of queueing it behind
                // other AsyncTasks; the URL is the only task parameter.
                mDownloadAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, it)
            }
        }
    }

    /**
     * Choosing yes finishes with result 2; choosing cancel just closes the dialog and the download
     * keeps running.
     */
    private fun showConfirmExitDialog() {
        val dialog = DialogUtils.showCommonDialog(context, null,
            getString(R.string.v2_yes),
            getString(R.string.v2_cancel),
            getString(R.string.v2_mg_confirm_cancel),
            {
                activity?.setResult(2)
                finishCurrentActivity()
            })
        mDialogs.add(dialog)
    }

    companion object {

        /**
         * Takes no arguments because the URL is read from the host activity's intent.
         */
        fun newInstance(): DownloadFragment = DownloadFragment()
    }
}
