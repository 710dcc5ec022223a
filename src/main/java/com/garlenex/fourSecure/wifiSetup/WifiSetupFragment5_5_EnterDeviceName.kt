/*
 * A wizard step where the user names a device, then posts a learn request carrying the panel MAC
 * and that name. If the learn reply has result 1, a reset command follows, and a reset reply with
 * result 1 moves on to the finished step. A hidden waiting-cursor fragment is shown when Next is
 * tapped and hidden on learn failure, on pause, on a reset error and on any reset reply. Both
 * requests go through one Volley client that tags them with mTagString, so onPause can cancel
 * everything still pending.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentTransaction
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment5_5_EnterDeviceName : CommandFragment() {

    private lateinit var mWaitingCursorFragment: WifiSetupFragment3_VDPScan
    private lateinit var mDeviceNameEditText: EditText
    private lateinit var mNextButton: Button
    private lateinit var mVolleyClient: VolleyClient

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Every request queued here gets a 15000 ms initial timeout, 3 retries with multiplier
        // 1.0, no caching and this fragment's tag, which the cancel in onPause relies on.
        mVolleyClient = object : VolleyClient(context) {
            override fun <T> addToRequestQueue(req: Request<T>) {
                req.retryPolicy = DefaultRetryPolicy(15000, 3, 1.0f)
                req.setShouldCache(false)
                req.tag = mTagString
                requestQueue.add(req)
            }
        }

        // The waiting cursor is added once, hidden, and shown while learning runs. A view created
        // again (after a rotation or back from the next step) reuses the one still added.
        mWaitingCursorFragment = requireActivity().supportFragmentManager.fragments
            .filterIsInstance<WifiSetupFragment3_VDPScan>().firstOrNull() ?: (WifiSetupFragment3_VDPScan()).also {
            it.doOperation = false
            val description = getString(R.string.v2_wifi_wizard_learning_loading_message)
            it.description = description
            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, it).hide(it).commit()
        }

        return inflater.inflate(R.layout.fragment_wifi_setup5_5, container, false).apply {
            mDeviceNameEditText = findViewById(R.id.name_text_field)
            // Next starts disabled because a fresh view has an empty field; the watcher below is
            // the only thing that enables it.
            mNextButton = findViewById<Button>(R.id.next_button).apply { isEnabled = false }
            setStepDotsCount(findViewById<CircleIndicator>(R.id.steps_indicator))
            mNextButton.setOnClickListener {
                // The cursor is shown before the request is sent, and every learn failure path
                // hides it again.
                showWaitingCursorFragment()
                doLearnDevice()
            }
            mDeviceNameEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Only emptiness is checked, so a name made only of spaces enables Next and is
                    // sent unchanged.
                    mNextButton.isEnabled = !s.isEmpty()
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling by tag means Volley will not deliver responses for requests still in flight,
        // so no reset or dialog starts after the fragment is paused.
        mVolleyClient.cancelAllRequests(mTagString)
        hideWaitingCursorFragment()
    }

    /**
     * Posts the panel MAC and the typed name as form parameters. Result 1 chains into doResetVDP.
     * A different result, a body that is not JSON, a missing "result" key (getInt throws
     * JSONException) or a network error all end in failToLearnDevice.
     */
    private fun doLearnDevice() {
        val params: HashMap<String, String> = hashMapOf(
            "panel_mac" to GlobalInfo.sMacID,
            "dev_name" to mDeviceNameEditText.text.toString()
        )
        Command.makePostStringRequest(WifiSetupActivity.vdpCommandPrefix, VDPCommands.ACTION_DO_LEARN, null, params,
            Response.Listener<String> {
                LogUtils.d("climax.4secure", "Command response: $it")
                try {
                    val result = JSONObject(it)
                    if (result.getInt("result") == 1) {
                        // The cursor stays visible here, because the reset step hides it when its
                        // own reply or error arrives.
                        doResetVDP()
                        LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] add to panel succeeded")
                    } else {
                        failToLearnDevice()
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                    failToLearnDevice()
                }
            },
            Response.ErrorListener {
                VolleyClient.handleVolleyClientError(VDPCommands.ACTION_DO_LEARN, it)
                failToLearnDevice()
            }).also {
                mVolleyClient.addToRequestQueue(it)
            }
    }

    /**
     * Hides the cursor and shows a dialog whose button replaces this step with a new scan step
     * using the back animation.
     */
    private fun failToLearnDevice() {
        hideWaitingCursorFragment()
        DialogUtils.showCommonDialog(context,
            null,
            getString(R.string.v2_wifi_wizard_reconnect),
            null,
            getString(R.string.v2_wifi_wizard_learning_error),
            { UIHelper.replaceFragmentWithAnimationBack(activity as SingleFragmentActivity, WifiSetupFragment3_VDPScan.newInstance()) })
    }

    private fun doResetVDP() {

        // The error listener is built first and then passed with the response listener into
        // makeCommandRequest. On error it only hides the cursor, so no dialog appears and the user
        // stays on this step.
        object : VolleyErrorListener(this@WifiSetupFragment5_5_EnterDeviceName, false,
            VDPCommands.ACTION_RESET) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                (referencedFragment as WifiSetupFragment5_5_EnterDeviceName)
                    .apply{ hideWaitingCursorFragment() }
            }
        }.also {
            Command.makeCommandRequest(WifiSetupActivity.vdpCommandPrefix, VDPCommands.ACTION_RESET, null, JSONObject(),
                object : VolleyResponseListener(this, false) {
                    override fun onResponseExecute(responseJsonObject: JSONObject,
                                                   referencedFragment: CommandFragment) {
                        LogUtils.d("climax.4secure", "Command response: $responseJsonObject")
                        val fragment = (referencedFragment as WifiSetupFragment5_5_EnterDeviceName)
                        // The cursor is hidden whether or not reset returned 1, before the finished
                        // step replaces it (hiding a fragment the same batch removes crashes the
                        // fragment manager).
                        fragment.hideWaitingCursorFragment()
                        try {
                            // A reply with a result other than 1, or with no "result" key, leaves
                            // the user on this step with the cursor already hidden and nothing
                            // else shown.
                            if (responseJsonObject.getInt("result") == 1) {
                                LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] reset VDP succeeded")
                                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity,
                                    WifiSetupFragment6_Finished.newInstance())
                            }
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }, it).also {
                    mVolleyClient.addToRequestQueue(it)
                }
        }
    }

    /**
     * Show and hide both commit a transaction on the activity's fragment manager, so they need the
     * fragment to be attached.
     */
    private fun showWaitingCursorFragment() {
        requireActivity().supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .show(mWaitingCursorFragment).commit()
    }

    private fun hideWaitingCursorFragment() {
        requireActivity().supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .hide(mWaitingCursorFragment).commit()
    }

    /**
     * Sets the dot count and the highlighted index. For example, _4Both with version 6 gives 5
     * dots and index 4, while another app type with version 5 gives 5 dots and index 3. A version
     * other than 6 adds one dot, and _4Both adds one dot and moves the index up by one.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) {
        with(stepdots) {
            if (AppType.current === AppType._4Both) {
                if (GlobalInfo.sXML_Version != 6) {
                    count = 6
                    current = 4
                } else {
                    count = 5
                    current = 4
                }
            } else {
                if (GlobalInfo.sXML_Version != 6) {
                    count = 5
                    current = 3
                } else {
                    count = 4
                    current = 3
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, because the step reads the panel MAC and version from GlobalInfo at
         * runtime.
         */
        fun newInstance(): WifiSetupFragment5_5_EnterDeviceName {
            return WifiSetupFragment5_5_EnterDeviceName()
        }
    }
}
