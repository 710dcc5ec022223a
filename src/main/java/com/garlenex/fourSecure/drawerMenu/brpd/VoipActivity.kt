/*
 * Runs an outgoing voice call screen: on creation it posts a request for SIP addresses, and the
 * response listener fills the address lists and messages the handler, which picks a random
 * address, starts a 30-second counter, places the call through the core from BluetoothLeService
 * and loops a ring tone. Call state changes arrive through a core listener attached in onResume
 * and removed in onPause. A busy error makes the handler redial another untried address, and it
 * refills the untried list from the full list once that list is empty. When the counter runs out,
 * or the server returns no addresses or a 503 code, the handler hangs up where needed, sends a
 * broadcast and shows a dialog whose button closes the screen. The address lists, current address,
 * calling state and timer are shared between the listeners and the handler, and the timer thread
 * reports back only through handler messages.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Reason
import org.linphone.core.TransportType
import org.linphone.core.tools.Log

class VoipActivity : AppCompatActivity() {
    // Variable Declare
    private lateinit var mSpeakerButton: Button
    private lateinit var mSpeakerIcon: ImageView
    private lateinit var mHangupButton: Button
    private lateinit var mStatusTextView: TextView
    /**
     * MAC from the launching intent; configureAccount uses it only when the service has no SIP
     * account of its own.
     */
    private lateinit var mBindMac: String
    /**
     * Full address list from the server; it is only replaced by a new response and is the source
     * for refilling mCallList.
     */
    private lateinit var mSipList: ArrayList<String>
    /**
     * Addresses not yet dialed in the current round; callout removes each address it dials.
     */
    private lateinit var mCallList: ArrayList<String>
    /**
     * Set by the handler just before callout, which then removes this value from mCallList.
     */
    private lateinit var mCurrentCallAddress: String
    private lateinit var mAudioManager: AudioManager
    /**
     * Starts true to match setDefaultSpeakerOn in onCreate.
     */
    private var mIsSpeakerEnabled: Boolean = true
    private var mCore: Core? = null
    private var mCoreListener: CoreListenerStub? = null
    private lateinit var mWarningPlayer: MediaPlayer
    /**
     * Assigned only by showAlertDialog, so the receiver checks isInitialized before reading it.
     */
    private lateinit var mDialog: AlertDialog
    /**
     * SIP domain from the list response; it stays null until that response arrives and is passed
     * to the account in configureAccount.
     */
    var mDomain: String? = null
    /**
     * Created while the activity is constructed, so it handles messages on the main thread,
     * including those sent from the timer thread.
     */
    internal var mHandler: Handler = CalloutsHandler(this)
    internal var mConnectTimer: Timer? = Timer()
    /**
     * Milliseconds counted by the connect timer task, 1000 per tick.
     */
    internal var mTotalCountTime: Int = 0
    /**
     * Stays -1 until the handler takes its first message; the End branch of the core listener
     * reads it to decide whether to close the screen.
     */
    private var mCallingState: Int = -1

    companion object {
        private const val START_TO_CALL         = 0
        private const val CALL_OUT_FAILED       = 1
        private const val BUSY_STOP_CALLING     = 2
        private const val GET_SIP_ACCOUNT_FAILED     = 3
        private const val SIP_SERVER_ERROR      = 4
        /**
         * With one tick at 0 ms and then one every 1000 ms, the 30th tick brings the count to
         * 30000, about 29 seconds after scheduling, and triggers BUSY_STOP_CALLING.
         */
        private const val DEFAULT_CONNECTING_TIME = 1000 * 30 // Default show connect is 30 seconds
        private const val CONNECT_COUNT_REFRESH_PERIOD = 1000 // Connect counter refresh period in milliseconds
    }

    /**
     * Views are bound before setDefaultSpeakerOn because it writes to the button and icon; the SIP
     * list request returns later, and the core listener built here is attached only in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_voip_call)

        mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        mWarningPlayer = MediaPlayer.create(this, R.raw.voip_ring)

        // View Binding
        mSpeakerButton = findViewById(R.id.speaker_button)
        mSpeakerIcon = findViewById(R.id.speaker_icon)
        mHangupButton = findViewById(R.id.hangup_button)
        mStatusTextView = findViewById(R.id.callin_progress_text)
        // Fallback value used when the intent carries no "mac" extra.
        mBindMac = intent.getStringExtra("mac") ?: "00:00:5e:00:53:01"

        setDefaultSpeakerOn() // set default speaker mode

        // Get SIP list from Device Portal
        doGetSipList()

        // Button Click
        mSpeakerButton.setOnClickListener {
            // Flips the flag, then keeps the button state, the icon and the audio route in line
            // with it.
            mIsSpeakerEnabled = !mIsSpeakerEnabled
            mSpeakerButton.isSelected = mIsSpeakerEnabled
            if (mIsSpeakerEnabled) {
                mSpeakerIcon.setImageResource(R.drawable.icon_cam_speaker_on)
            } else if (!mIsSpeakerEnabled) {
                mSpeakerIcon.setImageResource(R.drawable.icon_cam_speaker)
            }
            routeAudioToSpeakerHelper(mIsSpeakerEnabled)
        }

        // Terminates the current call if the core has one and sends a broadcast, then closes the
        // screen whether or not a call existed.
        mHangupButton.setOnClickListener {
            val core = BluetoothLeService.getCore()
            if (core.callsNb > 0) {
                val call = core.currentCall
                call.terminate()

                val intent = Intent("1993")
                sendBroadcast(intent)
            }

            finish()
        }

        // Created here but registered on the core in onResume and removed in onPause.
        mCoreListener = object: CoreListenerStub() {

            override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
                when (state) {
                    Call.State.OutgoingRinging -> {
                    }
                    // Once connected, the ring tone stops and the counter is cancelled so
                    // BUSY_STOP_CALLING is not sent during the call.
                    Call.State.Connected -> {
                        val intent = Intent("1994")
                        sendBroadcast(intent)

                        // Stop Warning Player
                        if (mWarningPlayer.isPlaying) {
                            mWarningPlayer.stop()
                            mWarningPlayer.release()
                        }

                        // Cancel the connect time counter
                        mConnectTimer?.cancel()
                    }
                    // Only two reasons are handled: Declined closes the screen and Busy asks the
                    // handler to dial another address; other reasons are ignored.
                    Call.State.Error -> {
                        val reason = call.errorInfo.reason
                        if (reason != null) {
                            when(reason) {
                                Reason.Declined -> {
                                    finish()
                                }
                                Reason.Busy -> {
                                    mHandler.obtainMessage(CALL_OUT_FAILED).sendToTarget()
                                }
                                else -> {

                                }
                            }
                        }
                    }
                    // When the timeout path has set BUSY_STOP_CALLING, the screen stays open so
                    // its dialog remains visible; in every other state the end of a call closes
                    // the screen.
                    Call.State.End -> {
                        if (mCallingState != BUSY_STOP_CALLING) {
                            finish()
                        }
                    }
                    Call.State.Released -> {

                    }
                    else -> {

                    }
                }
            }
        }

    }

    /**
     * Used when the handler gives up: the ring tone is stopped, an IllegalStateException from the
     * player is logged and not rethrown, and any current call is terminated.
     */
    private fun stopCall() {
        try {
            if (mWarningPlayer.isPlaying) {
                mWarningPlayer.stop()
                mWarningPlayer.release()
            }
        } catch (e: IllegalStateException) {
            Helper.logExecptionStackTrace(e)
        }

        val core = BluetoothLeService.getCore()
        if (core.callsNb > 0) {
            val call = core.currentCall
            call.terminate()
        }
    }

    private fun setDefaultSpeakerOn() {
        routeAudioToSpeakerHelper(true)
        mSpeakerButton.isSelected = true
        mSpeakerIcon.setImageResource(R.drawable.icon_cam_speaker_on)
    }

    /**
     * 輸入要call的SIP Account
     */
    private fun callout(address: String) {
        // When the service is not ready, it is only started and nothing is dialed; this method
        // does not try again.
        BluetoothLeService.isReady().let {
            if (it) {
                // interpreting the URL
                val addressToCall = BluetoothLeService.getCore().interpretUrl(address)

                // The account is set as the default proxy config before the invite so the call
                // goes out through it.
                configureAccount()

                // Disabling video
                val params = BluetoothLeService.getCore().createCallParams(null)
                params.enableVideo(false)

                // 撥電話
                if (addressToCall != null) {
                    BluetoothLeService.getCore().inviteAddressWithParams(addressToCall, params)

                    // Removing the dialed address means a later busy retry picks from the
                    // remaining addresses only.
                    mCallList.remove(mCurrentCallAddress)
                    LogUtils.d("[VoipActivity]", "Call to $mCurrentCallAddress")
                    LogUtils.d("[VoipActivity]", "mCallList = $mCallList")
                    LogUtils.d("[VoipActivity]", "mSipList = $mSipList")

                }

            } else {
                startService(Intent().setClass(
                    applicationContext,
                    BluetoothLeService::class.java
                ))
            }
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; a
     * message is ignored once the activity has been collected.
     */
    class CalloutsHandler(activity: VoipActivity): Handler() {
        private val mActivity: WeakReference<VoipActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            mActivity.get()?.run {
                when(msg.what) {
                    START_TO_CALL -> {
                        // 隨機取出一筆call address開始撥打，並且開始倒數計時(30s)

                        mCallingState = START_TO_CALL

                        if (mSipList.isNotEmpty()) {
                            // A random index over the untried list, for example 0, 1 or 2 when
                            // three addresses remain.
                            val randomValue = (0 until mCallList.size).random()
                            val call = mCallList[randomValue]
                            mCurrentCallAddress = call

                            // Each tick adds the period to the total and, once it reaches the
                            // limit, sends BUSY_STOP_CALLING to this handler and cancels the task.
                            if (mConnectTimer != null) {
                                // Counts the connecting time and stops calling once it runs out
                                mConnectTimer!!.schedule(object : TimerTask() {
                                    override fun run() {
                                        mTotalCountTime += CONNECT_COUNT_REFRESH_PERIOD
                                        if (mTotalCountTime >= DEFAULT_CONNECTING_TIME) {
                                            mHandler.obtainMessage(BUSY_STOP_CALLING).sendToTarget()
                                            // Cancels only this task; the Timer itself is
                                            // cancelled on connect or in onDestroy.
                                            cancel()
                                        }
                                    }
                                }, 0, CONNECT_COUNT_REFRESH_PERIOD.toLong())
                            }

                            // The ring tone starts right after the call is placed and the status
                            // text is shown while connecting.
                            callout(mCurrentCallAddress)
                            // the ring tone plays while the call is connecting
                            playWarningAudio()

                            mStatusTextView.visibility = View.VISIBLE
                        }
                    }
                    // Redial after a busy error. With [a, b]: a is dialed first and removed; a
                    // busy result dials b and leaves an empty list; the next busy result refills
                    // [a, b] and dials a random one. This repeats until the call connects, is
                    // declined or the counter runs out.
                    CALL_OUT_FAILED -> {
                        // 若撥電話發生error，重新call

                        mCallingState = CALL_OUT_FAILED
                        if (mCallList.isNotEmpty()) {
                            val randomValue = (0 until mCallList.size).random()
                            val call = mCallList[randomValue]
                            mCurrentCallAddress = call

                            callout(mCurrentCallAddress) // 重新撥打電話
                        } else {
                            mCallList.addAll(mSipList)
                            if (mCallList.isNotEmpty()) {
                                val randomValue = (0 until mCallList.size).random()
                                val call = mCallList[randomValue]
                                mCurrentCallAddress = call

                                callout(mCurrentCallAddress) // 重新撥打電話
                            }
                        }
                    }
                    // Timeout path: sends a broadcast, stops the ring and any call, then shows the
                    // all-lines-busy dialog.
                    BUSY_STOP_CALLING -> {
                        mCallingState = BUSY_STOP_CALLING
                        // 主動將電話掛上
                        val intent = Intent("1995")
                        sendBroadcast(intent)
                        stopCall()

                        val messageStr = getString(R.string.v2_mg_brpd_all_line_busy)
                        showAlertDialog(messageStr)
                    }
                    // Sets the state to BUSY_STOP_CALLING, not to its own code, so a following End
                    // state does not close the screen before the dialog is read.
                    GET_SIP_ACCOUNT_FAILED -> {
                        mCallingState = BUSY_STOP_CALLING
                        val intent = Intent("1995")
                        sendBroadcast(intent)
                        stopCall()

                        val messageStr = getString(R.string.v2_cid_1995)
                        showAlertDialog(messageStr)
                    }
                    // Reached before any call is placed, so only the broadcast and the dialog are
                    // needed here.
                    SIP_SERVER_ERROR -> {
                        mCallingState = SIP_SERVER_ERROR

                        val intent = Intent("1996")
                        sendBroadcast(intent)

                        val messageStr = getString(R.string.v2_cid_1996)
                        showAlertDialog(messageStr)
                    }
                }
            }
        }

    }

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts sent from
     * this app's package reach it.
     */
    override fun onResume() {
        super.onResume()

        BluetoothLeService.getCore().addListener(mCoreListener)

        // Set the filter to catch wanted actions
        val mIntentFilter = IntentFilter("voip_replay")
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mBroadcastReceiver, mIntentFilter)
        }
    }

    override fun onPause() {
        super.onPause()

        // Removes the listener so call state changes stop reaching this screen while it is paused.
        if (BluetoothLeService.getCore() != null) {
            BluetoothLeService.getCore().removeListener(mCoreListener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops queued handler messages so none can show a dialog after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null)

        unregisterReceiver(mBroadcastReceiver)

        // If connect timer was canceled will wait for system to collect the object
        if (mConnectTimer != null) {
            // Cancelling stops pending ticks; the field is then cleared so the handler's null
            // check skips scheduling.
            mConnectTimer!!.cancel()
            mConnectTimer = null
        }

        // 停止warning player
        try {
            // A player that was already released can throw here; the exception is logged and not
            // rethrown.
            if (mWarningPlayer.isPlaying) {
                mWarningPlayer.stop()
                mWarningPlayer.release()
            }
        }catch (e: Exception) {
            Helper.logExecptionStackTrace(e)
        }
    }

    /**
     * The username comes from the service, or else from Helper.hexToDecimal of the bound MAC;
     * together with the password, the domain from the server and UDP it becomes the core's default
     * proxy config.
     */
    private fun configureAccount() {
        val accountCreator = BluetoothLeService.getCore().createAccountCreator(null)
        var username = BluetoothLeService.getInstance().getmSipAccount()
        if(username == null) {
            username = Helper.hexToDecimal(mBindMac)
        }
        accountCreator.username = username
        accountCreator.password = "SIP_PASSWORD_PLACEHOLDER"
        accountCreator.domain = mDomain
        accountCreator.transport = TransportType.Udp

        val accountConfiguration = accountCreator.createProxyConfig()

        val core = BluetoothLeService.getCore()
        core.defaultProxyConfig = accountConfiguration
    }

    /**
     * Routes all call audio through AudioManager's speakerphone flag.
     */
    private fun routeAudioToSpeakerHelper(speakerOn: Boolean) {
        Log.w("[Audio Manager] Routing audio to ${if (speakerOn) "speaker" else "earpiece"}")
        mAudioManager.isSpeakerphoneOn = speakerOn
    }

    /**
     * Raises the music stream to its maximum volume with no flags, sets media attributes on the
     * player and loops the tone until it is stopped; failures are logged and the call proceeds
     * without the tone.
     */
    private fun playWarningAudio() {
        try {
            val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)

            // API 21 and later use audio attributes; older versions fall back to the deprecated
            // stream type call.
            if (Build.VERSION.SDK_INT >= 21) {
                mWarningPlayer.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build()
                )
            } else {
                @Suppress("DEPRECATION")
                mWarningPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }

            mWarningPlayer.isLooping = true
            // MediaPlayer.create has already prepared the player
            mWarningPlayer.start()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e("[VoipActivity][mWarningPlayer]", "ERROR = " + ex.message)
        }
    }

    /**
     * Finishes the screen on "voip_replay" only while the result dialog is showing; before any
     * dialog exists the broadcast is ignored.
     */
    private val mBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                "voip_replay" -> {
                    if (this@VoipActivity::mDialog.isInitialized) {
                        if (mDialog.isShowing) {
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * 顯示撥打結果的UI
     */
    private fun showAlertDialog(message: String) {
        // Reuses the warning dialog layout, showing only the third text block with the message and
        // hiding the title, the separator and the second block.
        val inflater = layoutInflater
        val layout: View = inflater.inflate(R.layout.dialog_warning_message, null)
        val builder = AlertDialog.Builder(this@VoipActivity)
        builder.setView(layout)

        val alertOKButton: Button = layout.findViewById(R.id.ok_button) as Button

        val alterText3Block = layout.findViewById(R.id.text3_block) as View
        val alterText3 = layout.findViewById(R.id.text3) as TextView
        val alertHeadImageView = layout.findViewById(R.id.separator_title) as View

        alterText3Block.visibility = View.VISIBLE
        alterText3.text = message

        val alterTitle = layout.findViewById(R.id.title) as TextView
        val alterText2Block = layout.findViewById(R.id.text2_block) as View

        //Set Visibility
        alterText2Block.visibility = View.GONE
        alterTitle.visibility = View.GONE
        alertHeadImageView.visibility = View.GONE

        mDialog = builder.create()

        // The dialog cannot be dismissed by back or by touching outside; only the OK button closes
        // it, and that also finishes the screen.
        mDialog.setCancelable(false)
        mDialog.setCanceledOnTouchOutside(false)

        alertOKButton.setOnClickListener {
            finish()
            mDialog.dismiss()
        }

        mDialog.show()
    }

    /**
     * 獲得目前與設備關聯的SIP Account list
     */
    private fun doGetSipList() {
        // Sends the stored login name and password, both decrypted, together with the session
        // token; the listeners keep a strong reference to this activity until the request
        // completes.
        val data = JSONObject()
        val lastLoginUserName = SharedPreferencesHelper(this).getLastLoginUserName("")
        val password = SharedPreferencesHelper(this).getPassword("")

        val account = lastLoginUserName.decryptedWithAES128()

        val passwordStr = password.decryptedWithAES128()

        try {
            data.put("account", account)
            data.put("password", passwordStr)
        }catch (ex: JSONException) {
            Helper.logExecptionStackTrace(ex)
        }

        val request = Command.makeCommandRequest(HomePortalCommands.commandPrefix,
                HomePortalCommands.SIP_CALL_LIST_POST,
                GlobalInfo.sToken,
                data,
                DoGetSipListResponseListener(this),
                DoGetSipListErrorListener(this))

        VolleySingleton.getInstance(MyApplication.instance).addToRequestQueue(request)
    }

    /**
     * On a successful response, "data" gives the address array and the domain; an empty array
     * leads to GET_SIP_ACCOUNT_FAILED and a non-empty one to START_TO_CALL.
     */
    private class DoGetSipListResponseListener(val mActivity: VoipActivity) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(response)) {
                LogUtils.d("[BluetoothLeService]", "doGetSipList success!")

                if (response.has("data")) {
                    try {
                        // New lists on every response, so a repeated response does not append to
                        // earlier addresses.
                        mActivity.mSipList = ArrayList()
                        mActivity.mCallList = ArrayList()

                        val data = response.getJSONObject("data")
                        val call_List = data.getJSONArray("call_list")
                        mActivity.mDomain = data.optString("sip_domain")

                        for (index in 0 until call_List.length()){
                            mActivity.mSipList.add(call_List.getString(index))
                        }
                        LogUtils.d("[VoipActivity]", "${mActivity.mSipList}")
                        // The untried list starts as a full copy of the server list.
                        mActivity.mCallList.addAll(mActivity.mSipList)

                        if (mActivity.mSipList.size != 0) {
                            mActivity.mHandler.obtainMessage(START_TO_CALL).sendToTarget()
                        } else {
                            mActivity.mHandler.obtainMessage(GET_SIP_ACCOUNT_FAILED).sendToTarget()
                        }
                    } catch (ex: JSONException) {
                        Helper.logExecptionStackTrace(ex)
                    }
                }
            } else {
                // Among failed responses only code "503" is handled, and it shows the server error
                // dialog; other codes send no message to the handler.
                val errorCode: String = response.optString("code")
                val errorMessage: String = response.optString("message")

                when(errorCode) {
                    "503" -> {
                        mActivity.mHandler.obtainMessage(SIP_SERVER_ERROR).sendToTarget()
                    }
                }
            }
        }
    }

    /**
     * Handles transport and HTTP failures: the generic client handling runs first, then a response
     * body below status 500 is checked for a "503" code.
     */
    private class DoGetSipListErrorListener(val mActivity: VoipActivity): Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            VolleyClient.handleVolleyClientError(HomePortalCommands.SIP_CALL_LIST_POST, error)

            val response = error.networkResponse

            if (response != null) {
                val code = response.statusCode
                val statusMessage = error.message
                // Bodies are parsed only for status codes below 500; 5xx statuses and responses
                // without data go to handleHTTPErrorCode.
                if (response.data != null && code < 500) {
                    try {
                        val body = String(response.data, Charsets.UTF_8)
                        LogUtils.d("climax.4secure", "[VoipActivity][getSipListError] body = $body")

                        // Gson yields a map here. "code" must be a JSON string, otherwise the
                        // cast throws and is caught below.
                        val bodyJSON: Map<String, Any>? = Gson().fromJson(body, MutableMap::class.java) as Map<String, Any>?
                        if (bodyJSON != null) {
                            LogUtils.d("climax.4secure", "[VoipActivity][getSipListError] body json = $bodyJSON")

                            if (bodyJSON.containsKey("code")) {
                                // A missing or non-string "code" makes this cast throw, and the
                                // exception is printed by the catch below.
                                val errorCode = bodyJSON["code"] as String
                                val errorMessage = bodyJSON["message"] as String?

                                when(errorCode) {
                                    "503" -> {
                                        mActivity.mHandler.obtainMessage(SIP_SERVER_ERROR).sendToTarget()
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    VolleyErrorListener.handleHTTPErrorCode(code)
                }
            }
        }
    }
}
