/*
 * Collects a four-digit PIN on a keypad screen opened for a home-screen widget and, once the
 * fourth digit is entered, posts a panel mode change to the server. The widget id and the
 * requested mode come from the hosting activity's intent extras. The id selects the stored mode
 * config, whose panel MAC and area are sent with the last login user's account and password. On
 * success it schedules a refresh broadcast to the widget provider and finishes the task; on
 * failure it clears the entry and shows an error dialog. The click listener and resetPinCodeUI
 * share the code string and currentBullet and keep them in step.
 */
package com.garlenex.fourSecure.widgets.mode

import android.app.ProgressDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.widgets.ModeControlParams
import com.garlenex.fourSecure.models.widgets.PanelMode
import com.garlenex.fourSecure.services.networking.NetworkException
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService
import com.garlenex.fourSecure.services.networking.http.ServerApiNetworkException
import com.garlenex.fourSecure.widgets.WidgetData

class WidgetKeypadFragment : CommandFragment() {

    private val TAG = javaClass.simpleName
    /**
     * Filled in onCreateView and falls back to 0 when the extra is missing; 0 equals
     * AppWidgetManager.INVALID_APPWIDGET_ID, so doPostWidgetMode then sends nothing.
     */
    private var appWidgetId = 0
    private var loadingDialog: ProgressDialog? = null

    /**
     * Read lazily on first use in doPostWidgetMode; if the extra is absent or is not a PanelMode,
     * Disarm is used.
     */
    private val panelMode: PanelMode by lazy {
        val mc = activity?.intent?.extras?.getSerializable("mode_control")
        return@lazy (mc as? PanelMode) ?: PanelMode.Disarm
    }

    /**
     * Digits entered so far, 0 to 4 long; its length is also the index of the next bullet to fill.
     */
    private var code = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_pin_code_1, container, false)
        appWidgetId = activity?.intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) ?: 0
        Log.d(TAG, "[Widget] appWidgetId = $appWidgetId")
        initLoadingDialog()
        initPinCodeUI(v)
        return v
    }

    private fun initLoadingDialog() {
        loadingDialog = ProgressDialog(context, R.style.ProgressDialogStyle).apply {
            setMessage(getString(R.string.v2_mg_loading))
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
        }
    }

    /**
     * One bullet per digit; its size caps the PIN length.
     */
    private lateinit var bullets: Array<ImageView>
    /**
     * The bullet the next digit fills; after the fourth digit it stays on the last bullet.
     */
    private lateinit var currentBullet: ImageView

    private fun initPinCodeUI(v: View) {
        val bullet1 = v.findViewById<ImageView>(R.id.bullet1)
        val bullet2 = v.findViewById<ImageView>(R.id.bullet2)
        val bullet3 = v.findViewById<ImageView>(R.id.bullet3)
        val bullet4 = v.findViewById<ImageView>(R.id.bullet4)
        bullets = arrayOf(bullet1, bullet2, bullet3, bullet4)
        // The code is still empty here, so this picks bullet1.
        currentBullet = bullets[code.length]

        val button1 = v.findViewById<TextView>(R.id.button1)
        val button2 = v.findViewById<TextView>(R.id.button2)
        val button3 = v.findViewById<TextView>(R.id.button3)
        val button4 = v.findViewById<TextView>(R.id.button4)
        val button5 = v.findViewById<TextView>(R.id.button5)
        val button6 = v.findViewById<TextView>(R.id.button6)
        val button7 = v.findViewById<TextView>(R.id.button7)
        val button8 = v.findViewById<TextView>(R.id.button8)
        val button9 = v.findViewById<TextView>(R.id.button9)
        val button0 = v.findViewById<TextView>(R.id.button0)
        val buttonC = v.findViewById<TextView>(R.id.buttonC)
        val buttonB = v.findViewById<ImageView>(R.id.buttonB)
        // One listener serves all twelve keys and tells them apart by comparing the clicked view.
        val o = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Used below to detect whether a digit was really appended, since a digit press
                // with four digits already entered leaves the length unchanged.
                val oldLength = code.length
                when (v) {
                    button1 -> if (code.length < bullets.size) {
                        code += "1"
                    }
                    button2 -> if (code.length < bullets.size) {
                        code += "2"
                    }
                    button3 -> if (code.length < bullets.size) {
                        code += "3"
                    }
                    button4 -> if (code.length < bullets.size) {
                        code += "4"
                    }
                    button5 -> if (code.length < bullets.size) {
                        code += "5"
                    }
                    button6 -> if (code.length < bullets.size) {
                        code += "6"
                    }
                    button7 -> if (code.length < bullets.size) {
                        code += "7"
                    }
                    button8 -> if (code.length < bullets.size) {
                        code += "8"
                    }
                    button9 -> if (code.length < bullets.size) {
                        code += "9"
                    }
                    button0 -> if (code.length < bullets.size) {
                        code += "0"
                    }
                    buttonC -> {
                        code = ""
                        // Clear closes the screen rather than only wiping the entry.
                        finishCurrentActivity()
                    }
                    buttonB -> {
                        if (code.isNotEmpty()) {
                            // Backspace moves the pointer back to the last filled bullet and
                            // empties it: for "123", bullet3 is cleared, the code becomes "12",
                            // and the next digit fills bullet3 again.
                            currentBullet = bullets[code.length - 1]
                            currentBullet.setImageResource(R.drawable.pw_input)
                            code = code.substring(0, code.length - 1)
                        }
                    }
                    else -> {}
                }

                // Marks the current bullet filled, then advances. For example, "12" plus a press
                // of 3 fills bullet3 and moves to bullet4; a fourth digit fills bullet4 and
                // triggers the request.
                if (code.length > oldLength && v != buttonC && v != buttonB) {
                    currentBullet.setImageResource(R.drawable.pw_inputted)
                    if (code.length < bullets.size) {
                        currentBullet = bullets[code.length]
                    } else {
                        // all digits entered: send the mode change
                        doPostWidgetMode(code)
                    }
                }

                Log.d(TAG, "[Widget] code = $code")
            }
        }
        val views = arrayOf(button1, button2, button3, button4, button5, button6, button7, button8, button9,
            button0, buttonC, buttonB)
        for (view in views) {
            view.setOnClickListener(o)
        }
    }

    /**
     * Called after a failed request so the user can enter the PIN again from the first bullet.
     */
    private fun resetPinCodeUI() {
        code = ""
        for (view in bullets) {
            view.setImageResource(R.drawable.pw_input)
        }
        currentBullet = bullets[code.length]
    }

    /**
     * Returns silently when the widget id is invalid or no config is stored. The keypad then stays
     * full, and digits are ignored until backspace is used.
     */
    private fun doPostWidgetMode(pinCode: String) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return
        }

        val modeConfig = WidgetData.getModeConfig(appWidgetId) ?: return
        val pmc = ModeControlParams(
            WidgetData.getLastLoginUser().account,
            WidgetData.getLastLoginUser().password,
            modeConfig.panelMac,
            modeConfig.area,
            panelMode,
            pinCode = pinCode
        )

        // The spinner covers the request and is dismissed first in the callback, whatever the
        // outcome.
        loadingDialog?.show()
        DefaultServerApiNetworkService.widgetMode(pmc) { result ->
            loadingDialog?.dismiss()
            if (result is Result.Success) {
                notifyModeWidgetsForUpdate(context, appWidgetId)
                // Closes this activity and the activities below it in the task that share its
                // affinity.
                activity?.finishAffinity()
            } else if (result is Result.Failure && isAdded) {
                resetPinCodeUI()
                val e = result.exception
                // Text from the server is shown for a mode-change fault or a PIN error; any other
                // failure gets the generic string.
                val errorMessage = when (e) {
                    is ServerApiNetworkException.WidgetModeChangeFault -> {
                        e.errorMessage
                    }
                    is ServerApiNetworkException.PinCodeError -> {
                        e.errorMessage
                    }
                    else -> {
                        getString(R.string.v2_security_mode_change_fault)
                    }
                }
                val dialog = DialogUtils.showCommonDialog(context, message = errorMessage, isCancelable = true)
                // The dialog is kept in the base class's mDialogs list.
                mDialogs.add(dialog)
            }
        }
    }

    /**
     * Broadcasts a mode refresh to the widget after a one-second delay.
     */
    private fun notifyModeWidgetsForUpdate(context: Context?, appWidgetId: Int) {
        // Runs on the main thread one second later. It uses the context captured now; if that is
        // null, the safe call skips the broadcast.
        Handler(Looper.getMainLooper()).postDelayed({
            // An explicit intent aimed at the provider class, carrying this widget's id so the
            // refresh names only that widget.
            val updateIntent = Intent(context, ModeAppWidgetProvider::class.java)
            updateIntent.action = "android.appwidget.action.REFRESH_MODE"
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            context?.sendBroadcast(updateIntent)
        }, 1000)
    }

    companion object {
        fun newInstance() = WidgetKeypadFragment()
    }
}
