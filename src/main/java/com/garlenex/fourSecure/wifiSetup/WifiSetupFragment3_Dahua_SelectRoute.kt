/*
 * Drives the wizard page where the user picks a wired or wireless route. Wireless passes the QR
 * code data on to the SSID setup page once Wi-Fi, both location permissions and GPS are available.
 * Wired runs the whole add sequence here as a chain of async steps: bind check, LAN search, device
 * init, online check and server registration. Each step reports back by posting a Message to
 * mHandler, whose WithoutLeakHandler dispatches on msg.what to start the next step. State shared
 * between these callbacks (mDeviceInitInfo, curInitMode, isSecondInitByIP and the companion's
 * mRetryCount) carries results and retry progress, and mDahuaData must be set from the
 * key_qrcode_data argument before any step runs.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.android.volley.NetworkResponse
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.ApiCommandSender.OnSendCommandListener
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSelectFragment
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.TaskPoolHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.wifiSetup.dahuaBusiness.Business
import com.google.gson.Gson
import com.lechange.common.log.Logger
import com.lechange.opensdk.api.bean.CheckDeviceBindOrNot
import com.lechange.opensdk.configwifi.LCOpenSDK_ConfigWifi
import com.lechange.opensdk.media.DeviceInitInfo

import java.lang.ref.WeakReference

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Message codes handled by WithoutLeakHandler; they share one what space with the companion codes
 * 24 to 30, so every value must stay distinct.
 */
private const val ADD_DEVICE_SUCCESS: Int = 19
private const val ON_LINE_SUCCESS: Int = 17
private const val ON_LINE_FAILED: Int = 18
/**
 * Values for curInitMode: multicast is tried first, and unicast (init by IP) follows a multicast
 * failure, as the DEVICE_INIT_FAILED branch shows.
 */
private const val INITMODE_UNICAST = 0
private const val INITMODE_MULTICAST = 1
/**
 * Milliseconds: 30 * 1000 = 30 s, the delay before the online-check timeout runnable posted on
 * DEVICE_INIT_SUCCESS fires.
 */
private const val CHECK_ONLINE_TIMEOUT = 30 * 1000

class WifiSetupFragment3_Dahua_SelectRoute : CommandFragment() {

	private lateinit var mWiredCheckBox: CheckBox
	private lateinit var mWirelessCheckBox: CheckBox
	private lateinit var mNextButton: Button
	private lateinit var mApiCommandSender: ApiCommandSender
	private lateinit var mDahuaData: QRCodeDahuaData
	private lateinit var mWaitingCursor: ImageView
	private lateinit var mLoadingStatus: TextView
	private lateinit var mDeviceInitInfo: DeviceInitInfo //Info of the device found by the search, e.g. IP/port/MAC
	/**
	 * Set while a unicast init retry is in flight, so the next DEVICE_INIT_BY_IP_FAILED ends the
	 * sequence instead of retrying again.
	 */
	private var isSecondInitByIP: Boolean = false

	/**
	 * Every async step of the wired flow reports here; it is created at field init, so its no-arg
	 * Handler binds to the looper of the thread that constructs the fragment.
	 */
	var mHandler: Handler = WithoutLeakHandler(this)
	/**
	 * Cleared when the 30 s online-check timeout runnable fires.
	 */
	var isCheckOnline: Boolean = true

	/**
	 * Starts as multicast for each new fragment and is switched only by the init-failure branches
	 * of WithoutLeakHandler.
	 */
	private var curInitMode = INITMODE_MULTICAST

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {

		val rootView = inflater.inflate(R.layout.fragment_wifi_setup3_dahua_select_route, container, false)

		val dahuaWiredBlock = rootView.findViewById<View>(R.id.dahua_wired_block)
		val dahuaWirelessBlock = rootView.findViewById<View>(R.id.dahua_wireless_block)
		val dahuaMessageTextView = rootView.findViewById<TextView>(R.id.dahua_textView)
		mWiredCheckBox = rootView.findViewById<CheckBox>(R.id.check_wired)
		mWirelessCheckBox = rootView.findViewById<CheckBox>(R.id.check_wireless)
		mNextButton = rootView.findViewById<Button>(R.id.next_button)
		mWaitingCursor = rootView.findViewById<ImageView>(R.id.loading_image_view)
		mLoadingStatus = rootView.findViewById<TextView>(R.id.loading_status_textview)

		dahuaMessageTextView.text = UIHelper.getResString(R.string.v2_wifi_wizard_powered_connected) + " " +
			UIHelper.getResString(R.string.v2_wifi_wizard_select_connection_type)

		//Initialize API command senders
		mApiCommandSender = ApiCommandSender(this)

		if (arguments != null) {
			// Precondition for both routes: every later step reads mDahuaData, and reading a
			// lateinit property before it is assigned throws UninitializedPropertyAccessException.
			mDahuaData = arguments!!.getSerializable("key_qrcode_data") as QRCodeDahuaData
		}

		// One shared listener keeps the two boxes mutually exclusive and decides whether Next is
		// enabled.
		mWiredCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener)
		mWirelessCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener)

		mNextButton.setOnClickListener(object : View.OnClickListener {

			override fun onClick(v: View?) {

				//Wired connection
				if (mWiredCheckBox.isChecked) {
					mWaitingCursor.visibility = View.VISIBLE
					UIHelper.startAnimation(mWaitingCursor)

					//step 1 wait for bind
					checkOnBindandline()
				}
				//Wireless connection
				else if (mWirelessCheckBox.isChecked) {
					// Wireless setup needs the phone itself on Wi-Fi; otherwise only an
					// informational dialog is shown and the page does not advance.
					if (isWiFiConnected(requireContext())) {
						var permissionCoarse = ContextCompat.checkSelfPermission(
							requireActivity(),
							Manifest.permission.ACCESS_COARSE_LOCATION
						)

						var permissionFine = ContextCompat.checkSelfPermission(
							requireActivity(),
							Manifest.permission.ACCESS_FINE_LOCATION
						)
						//Whether the location permissions are granted
						if (permissionCoarse == PackageManager.PERMISSION_GRANTED && permissionFine == PackageManager.PERMISSION_GRANTED) {

							// GPS must be on as well as the permissions; if isProviderEnabled
							// throws, the exception is logged and locationEnabled stays false, so
							// it counts as disabled.
							val manager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

							var locationEnabled = false

							try {
								locationEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
							} catch (ex: Exception) {
								Helper.logExecptionStackTrace(ex)
							}

							if (locationEnabled) {
								val fragment = WifiSetupFragment4_SSID_Setup.newInstance()

								//Transfer the QR code data to the next page
								val bundle = Bundle()
								bundle.putSerializable("key_qrcode_data", mDahuaData)
								fragment.arguments = bundle

								// The host activity is cast to SingleFragmentActivity, so this
								// page must be hosted by one.
								UIHelper.replaceFragmentWithAnimationNext(
									activity as SingleFragmentActivity, fragment
								)
							} else {
								// With GPS off the page does not advance; a new
								// GeofenceSelectFragment instance is used only to call
								// createLocationRequest on the activity.
								val lFragment = GeofenceSelectFragment.newInstance()
								lFragment.createLocationRequest(requireActivity())
							}

						} else {
							// A missing permission brings the explanatory dialog up again, and the
							// user has to tap Next again after granting.
							doCheckLocationPermission()
						}
					} else {
						DialogUtils.showCommonDialog(
							requireContext(),
							getString(R.string.v2_wifi_wizard_connection_via_wifi)
						)
					}
				}
			}
		})

		// Runs on every view creation, so coming back to this page without the permissions shows
		// the dialog again.
		doCheckLocationPermission()

		return rootView
	}


	/**
	 * Shows a non-cancelable explanation dialog only when either location permission is missing;
	 * its OK button requests coarse and fine together under
	 * Constants.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION. When both are granted nothing is shown.
	 */
	private fun doCheckLocationPermission() {
		val permissionCoarse = ContextCompat.checkSelfPermission(
			requireActivity(),
			Manifest.permission.ACCESS_COARSE_LOCATION
		)

		val permissionFine = ContextCompat.checkSelfPermission(
			requireActivity(),
			Manifest.permission.ACCESS_FINE_LOCATION
		)

		//Whether the location permissions are granted
		if (permissionCoarse != PackageManager.PERMISSION_GRANTED || permissionFine != PackageManager.PERMISSION_GRANTED) {
			LogUtils.w(
				"climax.4secure",
				"[WifiSetupFragment3_Dahua_SelectRoute][onCreateView] permission.ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION not granted "
			)
			val builder = AlertDialog.Builder(context!!)
			builder.setTitle(R.string.v2_mg_android_permission_request)
			builder.setMessage(R.string.v2_mg_android_permission_coarse_location)
			builder.setPositiveButton(R.string.v2_ok,
				DialogInterface.OnClickListener { dialogInterface, i ->
					requestPermissions(
						arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
						Constants.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION
					)
				})
			val dialog = builder.create()
			dialog.setCancelable(false)
			mDialogs.add(dialog)
			dialog.show()
		}
	}

	/**
	 * Check whether the device is already bound, then search for it
	 */
	private fun checkOnBindandline() {

		// When getInstance returns null, the ?. call skips the bind check and no callback arrives.
		val mInstance = Business.getInstance()

		mInstance?.checkBindOrNot(
			mDahuaData.deviceID,
			object : Handler() {
				// This Handler is created on the UI thread, because the method is called from the
				// Next click, so the result is handled there and the views can be touched
				// directly.
				override fun handleMessage(msgBIND: Message) {
					super.handleMessage(msgBIND)

					val retObject: Business.RetObject = msgBIND.obj as Business.RetObject

					// Only an unbound device goes on to search and add. A device already bound,
					// whether by this account or another, is logged; in that case, or on a non-zero
					// result, the spinner stops and a dialog is shown.
					if (msgBIND.what == 0) {
						val response: CheckDeviceBindOrNot.Response =
							retObject.resp as CheckDeviceBindOrNot.Response
						if (!response.data.isBind) {
							//step 2 search and add
							searchDevice(60 * 1000)
							return
						} else if (response.data.isBind && response.data.isMine) {
							LogUtils.d(TAG, " add device already binded by self!!!")
						} else if (response.data.isBind && !response.data.isMine) {
							LogUtils.d(TAG, " add device already binded by others!!!")
						}
					}
					UIHelper.stopAnimation(mWaitingCursor)
					mWaitingCursor.visibility = View.INVISIBLE
					// Reached only when no search was started. Here what == 0 means the device is
					// already bound, shown as the serial-in-use text; a non-zero result such as -1
					// shows the generic could-not-connect text.
					showAlertDialog(
						getString(if (msgBIND.what == 0) R.string.v2_wifi_wizard_sn_used else R.string.v2_mg_could_not_connect)
					)
				}
			}
		)
	}

	/**
	 * Holds the fragment only through a WeakReference, so queued or delayed messages do not keep a
	 * destroyed fragment reachable. Once the reference is cleared, each message is dropped after
	 * logging.
	 */
	internal class WithoutLeakHandler(fragment: WifiSetupFragment3_Dahua_SelectRoute) : Handler() {
		private var mFragment: WeakReference<WifiSetupFragment3_Dahua_SelectRoute?>
		override fun handleMessage(msg: Message) {
			super.handleMessage(msg)
			Logger.d(TAG, "msg.what  " + msg.what)
			val fragment: WifiSetupFragment3_Dahua_SelectRoute? = mFragment.get()
			if (fragment == null) {
				return
			}
			if (msg.what == DEVICE_SEARCH_SUCCESS) {
				Logger.d(TAG, "deviceSearchSuccess")
				// The search has produced a result, so Wi-Fi config and the device search are
				// stopped before the next step.
				fragment.stopConfig()
				fragment.mDeviceInitInfo = msg.obj as DeviceInitInfo
				var deviceSN = fragment.mDahuaData.scCode
				// A null scCode gives a null length, which is not 8, so it takes the init path; an
				// 8-character code such as one of length 8 goes straight to
				// doGetDahuaDeviceOnline.
				if (deviceSN?.length == 8) {
					//Devices with an 8-character SC code skip initialization and go straight to the online check
					LogUtils.e(TAG, " SC_initDevice")

					fragment?.doGetDahuaDeviceOnline(fragment.mDahuaData.deviceID)
				} else {
					LogUtils.d(TAG, "initDevice")
					// The first attempt uses curInitMode, which is multicast unless an earlier
					// failure switched it.
					fragment.initDevice(
						fragment.mDeviceInitInfo,
						fragment.curInitMode
					)
				}
			} else if (msg.what == DEVICE_SEARCH_FAILED) {
				fragment.stopConfig()
				UIHelper.stopAnimation(fragment.mWaitingCursor)
				fragment.mWaitingCursor.visibility = View.INVISIBLE
				var ret =
					fragment.getString(R.string.v2_mg_could_not_connect)
				fragment.showAlertDialog(ret)

			} else if (msg.what == DEVICE_INIT_SUCCESS) {
				// Starts the online poll at once and arms a 30 s timeout. The timeout runnable
				// drops any queued CHECK_DEVICE_ONLINE, posts ON_LINE_TIMEOUT and clears
				// isCheckOnline. This branch does not cancel that runnable; onDestroy removes it
				// along with all other callbacks.
				fragment.mHandler.obtainMessage(CHECK_DEVICE_ONLINE).sendToTarget()
				fragment.mHandler.postDelayed(object : Runnable {
					override fun run() {
						fragment.mHandler.removeMessages(CHECK_DEVICE_ONLINE)
						fragment.mHandler.obtainMessage(ON_LINE_TIMEOUT).sendToTarget()
						fragment.isCheckOnline = false
						Logger.d(TAG, "check online timeout")
					}
				}, CHECK_ONLINE_TIMEOUT.toLong())
			} else if (msg.what == DEVICE_INIT_FAILED) {
				// The first multicast failure switches to unicast and retries with the saved
				// search result. Any later DEVICE_INIT_FAILED that arrives while already in
				// unicast mode is ignored and shows no dialog.
				if (fragment.curInitMode == INITMODE_UNICAST) {
					return
				}
				fragment.curInitMode = INITMODE_UNICAST
				if (fragment.mDeviceInitInfo != null) {
					fragment.initDevice(fragment.mDeviceInitInfo, fragment.curInitMode)
				} else {
					var ret = fragment.getString(R.string.v2_wifi_wizard_dahua_failed)
					fragment.showAlertDialog(ret)
				}
			} else if (msg.what == DEVICE_INIT_BY_IP_FAILED) {
				// Unicast init is retried once with the isSecondInitByIP flag set. A second
				// failure resets the mode to multicast and the flag, stops the spinner, and
				// returns without a dialog.
				if (fragment.isSecondInitByIP) {
					fragment.curInitMode = INITMODE_MULTICAST
					fragment.isSecondInitByIP = false
					UIHelper.stopAnimation(fragment.mWaitingCursor)
					fragment.mWaitingCursor.visibility = View.INVISIBLE
					return
				}
				// The retry call comes before the mode reset, so it still runs as unicast. The
				// failure dialog is then shown while that retry is pending, and curInitMode is
				// back to multicast for the next search.
				if (fragment.mDeviceInitInfo != null) {
					fragment.isSecondInitByIP = true
					fragment.initDevice(fragment.mDeviceInitInfo, fragment.curInitMode)
				}
				fragment.curInitMode = INITMODE_MULTICAST

				var ret = fragment.getString(R.string.v2_wifi_wizard_dahua_failed)
				fragment.showAlertDialog(ret)
			} else if (msg.what == ADD_DEVICE_SUCCESS) {
				UIHelper.stopAnimation(fragment.mWaitingCursor)
				fragment.mWaitingCursor.visibility = View.INVISIBLE
				Logger.d(TAG, "add_device_success")
				// Final step: registration succeeded, so the wizard moves to the finished page
				// under the TAG_WIFISETUPFRAGMENT_ONVIF_SUCCESS tag.
				UIHelper.replaceFragmentWithAnimationNext(
					fragment.requireActivity() as SingleFragmentActivity,
					WifiSetupFragment6_Finished.newInstance(),
					WifiSetupActivity.TAG_WIFISETUPFRAGMENT_ONVIF_SUCCESS
				)
			} else if (msg.what == ON_LINE_SUCCESS) {
				Logger.d(TAG, "check_online_success")
				// scCode is passed as the password argument of registration.
				fragment.doRegisterDahuaDevice(
					fragment.mDahuaData.deviceID,
					fragment.mDahuaData.scCode
				)
			} else if (msg.what == ON_LINE_FAILED) {
				Logger.d(TAG, "check_online_failed")
				UIHelper.stopAnimation(fragment.mWaitingCursor)
				fragment.mWaitingCursor.visibility = View.INVISIBLE
				// Drops any queued poll; the error dialog itself comes from
				// doGetDahuaDeviceOnline.
				fragment.mHandler.removeMessages(CHECK_DEVICE_ONLINE)
			} else if (msg.what == CHECK_DEVICE_ONLINE) {
				// Each poll is one server request; the response, not this branch, decides whether
				// ON_LINE_SUCCESS or ON_LINE_FAILED follows.
				fragment.doGetDahuaDeviceOnline(fragment.mDahuaData.deviceID)
			} else if (msg.what == ON_LINE_TIMEOUT) {
				Logger.d(TAG, "check_online_timeout")
				fragment.mHandler.removeMessages(CHECK_DEVICE_ONLINE)
			}
		}

		init {
			mFragment = WeakReference<WifiSetupFragment3_Dahua_SelectRoute?>(fragment)
		}
	}

	companion object {
		fun newInstance(): WifiSetupFragment3_Dahua_SelectRoute {
			val fragment = WifiSetupFragment3_Dahua_SelectRoute()
			return fragment
		}

		const val TAG = "LCOpenSDK-DeviceConfig-Wired"
		/**
		 * Lives in the companion, so it is shared by every instance of this fragment and survives
		 * the fragment's destruction.
		 */
		private var mRetryCount = 0
		/**
		 * 60 * 1000 ms, that is 60 s.
		 */
		const val CONFIG_SEARCH_DEVICE_TIME = 60 * 1000
		/**
		 * Handler codes for the wired flow; 24 to 30 must not collide with 17 to 19, which are
		 * declared at file level.
		 */
		const val DEVICE_INIT_SUCCESS = 24
		const val DEVICE_INIT_FAILED = 25
		private const val DEVICE_INIT_BY_IP_FAILED = 26
		const val CHECK_DEVICE_ONLINE = 27
		private const val DEVICE_SEARCH_SUCCESS = 28
		private const val DEVICE_SEARCH_FAILED = 29
		const val ON_LINE_TIMEOUT = 30
	}

	/**
	 * Calls stopConfig, which first removes any pending post of this same runnable.
	 */
	private val progressRun: Runnable = object : Runnable {
		override fun run() {
			stopConfig()
		}
	}

	/**
	 * Stops both the LCOpenSDK Wi-Fi config and the Business device search; if getInstance returns
	 * null, the !! throws NullPointerException.
	 */
	private fun stopConfig() {
		mHandler.removeCallbacks(progressRun)
		LCOpenSDK_ConfigWifi.configWifiStop()
		val mInstance = Business.getInstance()
		mInstance!!.stopSearchDevice()
	}

	private fun searchDevice(timeout: Int) {
		val deviceId: String = mDahuaData.deviceID
		val mInstance = Business.getInstance()
		// Translates the Business search codes. A negative what is a failure: -2 is tagged device
		// not found and other negatives are tagged start failure, and both are forwarded as
		// DEVICE_SEARCH_FAILED. Zero or positive forwards msg.obj, which is later cast to
		// DeviceInitInfo.
		mInstance!!.searchDevice(deviceId, timeout, object : Handler() {
			override fun handleMessage(msg: Message) {
				if (msg.what < 0) {
					if (msg.what == -2) {
						mHandler.obtainMessage(DEVICE_SEARCH_FAILED, "device not found")
							.sendToTarget()
					} else {
						mHandler.obtainMessage(DEVICE_SEARCH_FAILED, "StartSearchDevices failed")
							.sendToTarget()
					}
				} else {
					mHandler.obtainMessage(DEVICE_SEARCH_SUCCESS, msg.obj).sendToTarget()
				}
			}
		})
	}

	/**
	 * Runs the password check as a TaskPoolHelper task tagged real and posts the result to
	 * handler. A result of 0 from Business.checkPwdValidity gives DEVICE_INIT_SUCCESS; any other
	 * result, or a null instance, gives DEVICE_INIT_FAILED.
	 */
	fun checkPwdValidity(
		deviceId: String?,
		ip: String?,
		port: Int,
		key: String?,
		handler: Handler
	) {
		TaskPoolHelper.addTask(object : TaskPoolHelper.RunnableTask("real") {
			override fun run() {
				val mInstance: Business? = Business.getInstance()
				if (mInstance != null && mInstance.checkPwdValidity(deviceId, ip, port, key) == 0) {
					handler.obtainMessage(DEVICE_INIT_SUCCESS, "checkPwdValidity success")
						.sendToTarget()
				} else {
					handler.obtainMessage(DEVICE_INIT_FAILED, "checkPwdValidity failed")
						.sendToTarget()
				}
			}
		})
	}


	/**
	 * Starts device init and reports through mHandler. Unicast calls initDeviceByIP with MAC, IP
	 * and scCode, and its failures become DEVICE_INIT_BY_IP_FAILED. Multicast chooses by mStatus:
	 * 1 initializes by MAC, while 0 or 2 only checks the password over IP and port. Any other
	 * status sends no message.
	 */
	fun initDevice(deviceInitInfo: DeviceInitInfo, initMode: Int) {
		if (initMode == INITMODE_UNICAST) {
			val mInstance = Business.getInstance()
			mInstance!!.initDeviceByIP(
				deviceInitInfo.mMac,
				deviceInitInfo.mIp,
				mDahuaData.scCode,
				object : Handler() {
					override fun handleMessage(msg: Message) {
						// The callback expects msg.obj to be a String; the reason is passed on,
						// but the handler branches read only msg.what.
						val reason = msg.obj as String
						if (msg.what == 0) {
							mHandler.obtainMessage(DEVICE_INIT_SUCCESS, reason).sendToTarget()
						} else {
							mHandler.obtainMessage(DEVICE_INIT_BY_IP_FAILED, reason).sendToTarget()
						}
					}
				})
		} else { //INITMODE_MULTICAST
			val deviceId: String = mDahuaData.deviceID
			when (deviceInitInfo.mStatus) {
				1 -> {
					val mInstance = Business.getInstance()
					mInstance!!.initDevice(
						deviceInitInfo.mMac, mDahuaData.scCode,
						object : Handler() {
							override fun handleMessage(msg: Message) {
								val reason = msg.obj as String
								if (msg.what == 0) {
									mHandler.obtainMessage(DEVICE_INIT_SUCCESS, reason)
										.sendToTarget()
								} else {
									mHandler.obtainMessage(DEVICE_INIT_FAILED, reason)
										.sendToTarget()
								}
							}
						})
				}
				0, 2 -> {
					checkPwdValidity(
						deviceId,
						deviceInitInfo.mIp, deviceInitInfo.mPort, mDahuaData.scCode,
						mHandler
					)
				}
			}
		}
	}

	/**
	 * Registers the device on the server. A successful response resets the shared retry count and
	 * posts ADD_DEVICE_SUCCESS. Errors lead to dialogs, except code 503 with message DV1007, which
	 * schedules a retry through retryRegisterDahuaDevice.
	 */
	private fun doRegisterDahuaDevice(deviceId: String, password: String) {
		mApiCommandSender.doRegisterDahuaDevice(
			deviceId,
			password,
			false,
			object : OnSendCommandListener {

				override fun onPreExecute() {

				}

				override fun onResponse(
					responseJsonObject: JSONObject,
					referencedFragment: CommandFragment
				) {
					if (CommandFragment.checkCommandResponseAndShowServerErrorToast(
							responseJsonObject
						)
					) {
						mRetryCount = 0
						mHandler.obtainMessage(ADD_DEVICE_SUCCESS).sendToTarget()
					} else {
						val receivedCode = responseJsonObject.optString("code")
						val receivedMessage = responseJsonObject.optString("message")

						// Code 022 shows the serial-in-use text, and 503 with DV1007 retries. Code
						// 503 with any other message looks that message up through
						// getDahuaErrorCodeMessage and falls back to could-not-connect when the
						// lookup yields null.
						when (receivedCode) {
							"022" -> {
								var ret = getString(R.string.v2_wifi_wizard_sn_used)
								showAlertDialog(ret)
							}
							"503" -> {
								when (receivedMessage) {
									"DV1007" -> {
										retryRegisterDahuaDevice()
									}
									else -> {
										var ret = Business.getInstance()?.getDahuaErrorCodeMessage(receivedMessage)
											?: getString(R.string.v2_mg_could_not_connect)
										showAlertDialog(ret)
									}
								}
							}
							else -> {
								var ret =
									getString(R.string.v2_mg_could_not_connect)
								showAlertDialog(ret)
							}
						}
					}
				}

				override fun onErrorResponse(
					volleyError: VolleyError,
					referencedFragment: CommandFragment,
					command: String
				) {
					val response: NetworkResponse? = volleyError.networkResponse

					// On a timeout, the timeout string itself is used as the lookup key, with the
					// action-timeout text as the fallback when that yields null.
					if (volleyError is TimeoutError) {
						var ret = Business.getInstance()?.getDahuaErrorCodeMessage(
							getString(R.string.v2_setting_panel_report_end_condition_timeout)
						) ?: getString(R.string.v2_mg_action_timeout)
						showAlertDialog(ret)
					} else if (response != null) {
						val httpCode: Int = response.statusCode
						val httpError = volleyError.message
						// Only responses below 500 that carry a body are parsed; 5xx or a missing
						// body goes to VolleyErrorListener.handleHTTPErrorCode. A non-timeout
						// error without a networkResponse shows nothing.
						if (response.data != null && httpCode < 500) {

							try {
								val errorResponse = String(volleyError.networkResponse.data, Charsets.UTF_8)

								LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $errorResponse")

								var map: Map<*, *>? = null

								val gson = Gson()
								// Gson parses the body into a generic Map. A body that is not a
								// JSON object, or a code or message that is missing or not a
								// string, throws and lands in the catch, which only prints the
								// stack trace.
								map = gson.fromJson(errorResponse, Map::class.java)

								if (map != null) {
									LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $map")

									if (map.containsKey("code")) {
										val receivedCode = map["code"] as String
										val receivedMessage = map["message"] as String

										// Unlike onResponse, this has no 022 branch, so that code
										// gets the generic text here.
										when (receivedCode) {
											"503" -> {
												when (receivedMessage) {
													"DV1007" -> {
														retryRegisterDahuaDevice()
													}
													else -> {
														var ret = Business.getInstance()?.getDahuaErrorCodeMessage(receivedMessage)
															?: getString(R.string.v2_mg_could_not_connect)
														showAlertDialog(ret)
													}
												}
											}
											else -> {
												var ret = getString(R.string.v2_mg_could_not_connect)
												showAlertDialog(ret)
											}
										}
									}
								}

							} catch (ecpt: java.lang.Exception) {
								ecpt.printStackTrace()
							}
						} else {
							VolleyErrorListener.handleHTTPErrorCode(httpCode)
						}
					}
				}
			})
	}

	/**
	 * Asks the server whether the device is online. A successful response posts ON_LINE_SUCCESS,
	 * which leads to registration. Any failure first posts ON_LINE_FAILED, which stops the spinner
	 * and any queued poll, and then shows a dialog.
	 */
	private fun doGetDahuaDeviceOnline(deviceId: String) {
		mApiCommandSender.doGetDahuaDeviceOnline(
			deviceId,
			false,
			object : OnSendCommandListener {

				override fun onPreExecute() {

				}

				override fun onResponse(
					responseJsonObject: JSONObject,
					referencedFragment: CommandFragment
				) {

					if (CommandFragment.checkCommandResponseAndShowServerErrorToast(
							responseJsonObject
						)
					) {

						// getJSONObject and getJSONArray throw JSONException when data or channels
						// is absent, so ON_LINE_SUCCESS is sent only when both are present.
						val data: JSONObject = responseJsonObject.getJSONObject("data")
						val online = data.optString("onLine")
						online.toCheckEnable()

						data.getJSONArray("channels")

						CheckDeviceBindOrNot()

						mHandler.obtainMessage(ON_LINE_SUCCESS).sendToTarget()

					} else {
						mHandler.obtainMessage(ON_LINE_FAILED).sendToTarget()
						val receivedCode = responseJsonObject.optString("code")
						val receivedMessage = responseJsonObject.optString("message")

						when (receivedCode) {
							"503" -> {
								var ret = Business.getInstance()?.getDahuaErrorCodeMessage(receivedMessage)
									?: getString(R.string.v2_mg_could_not_connect)
								showAlertDialog(ret)
							}
							else -> {
								var ret =
									getString(R.string.v2_mg_could_not_connect)
								showAlertDialog(ret)
							}
						}
					}
				}

				override fun onErrorResponse(
					volleyError: VolleyError,
					referencedFragment: CommandFragment,
					command: String
				) {
					mHandler.obtainMessage(ON_LINE_FAILED).sendToTarget()

					val response: NetworkResponse? = volleyError.networkResponse

					if (response != null) {
						val httpCode: Int = response.statusCode
						val httpError = volleyError.message
						if (response.data != null && httpCode < 500) {

							try {
								val errorResponse = String(volleyError.networkResponse.data, Charsets.UTF_8)

								LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $errorResponse")

								var map: Map<*, *>? = null

								val gson = Gson()
								map = gson.fromJson(errorResponse, Map::class.java)

								if (map != null) {
									LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $map")

									if (map.containsKey("code")) {
										val receivedCode = map["code"] as String
										val receivedMessage = map["message"] as String

										when (receivedCode) {
											"503" -> {
												var ret = Business.getInstance()?.getDahuaErrorCodeMessage(receivedMessage)
													?: getString(R.string.v2_mg_could_not_connect)
												showAlertDialog(ret)
											}
											else -> {
												var ret = getString(R.string.v2_mg_could_not_connect)
												showAlertDialog(ret)
											}
										}
									}
								}

							} catch (ecpt: java.lang.Exception) {
								ecpt.printStackTrace()
							}
						} else {
							VolleyErrorListener.handleHTTPErrorCode(httpCode)
						}
					}
				}
			})
	}

	/**
	 * Only the registration retry is cancelled here; other queued messages stay until onDestroy.
	 */
	override fun onDestroyView() {
		mHandler.removeCallbacks(mRetryRunnable)
		super.onDestroyView()
	}

	override fun onDestroy() {
		super.onDestroy()

		// A null token removes every callback and message on mHandler, including the 30 s online
		// timeout and any pending retry.
		mHandler.removeCallbacksAndMessages(null)
	}


	/**
	 * Returns true only when the active network has Wi-Fi transport; with no active network the
	 * capabilities are null, which gives false. Below API 23 it compares the NetworkInfo type
	 * instead.
	 */
	fun isWiFiConnected(context: Context): Boolean {
		val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			val network = connectivityManager.activeNetwork
			val capabilities = connectivityManager.getNetworkCapabilities(network)
			return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
		} else {
			val activeNetwork = connectivityManager.activeNetworkInfo
			return activeNetwork?.type == ConnectivityManager.TYPE_WIFI
		}
	}


	/**
	 * Keeps at most one box checked and Next enabled exactly when one is. For example, checking
	 * wired sets wireless to false, which re-enters this listener for wireless with isChecked
	 * false; because wired is already checked by then, Next stays enabled.
	 */
	private val mOnCheckedChangeListener: CompoundButton.OnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {

		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			when (buttonView.id) {

				R.id.check_wired -> {
					if (isChecked) {
						mWirelessCheckBox.isChecked = false
						mNextButton.isEnabled = true
					} else {
						if (!mWirelessCheckBox.isChecked) {
							mNextButton.isEnabled = false
						}
					}
				}
				R.id.check_wireless -> {
					if (isChecked) {
						mWiredCheckBox.isChecked = false
						mNextButton.isEnabled = true
					} else {
						if (!mWiredCheckBox.isChecked) {
							mNextButton.isEnabled = false
						}
					}
				}
			}
		}
	}

	/**
	 * Counts the attempt before sending the request again; it runs on mHandler 20 s after
	 * retryRegisterDahuaDevice posts it.
	 */
	private val mRetryRunnable = Runnable {
		mRetryCount++
		doRegisterDahuaDevice(mDahuaData.deviceID, mDahuaData.scCode)
		LogUtils.d(
			"climax.4secure",
			"[WifiSetupFragment2_QRScan_Result] Retry counts = $mRetryCount"
		)
	}

	private fun retryRegisterDahuaDevice() {
		// mRetryCount lives in the companion object, so it is shared by all instances and outlives
		// this fragment. The sequence 0 -> 1 -> 2 allows two retries 20 s apart, so three register
		// attempts in total. The next DV1007 resets the count and shows the lost-connection
		// dialog; a successful registration resets it too.
		if (mRetryCount < 2) {
			// 20000 ms is a 20 s delay; the post is cancelled if the view is destroyed first.
			mHandler.postDelayed(mRetryRunnable, 20000)


		} else {
			mRetryCount = 0
			var ret = getString(R.string.v2_mg_cm_lost_connection_message)
			showAlertDialog(ret)
		}
	}

	/**
	 * Builds a non-cancelable warning dialog that shows only the text3 block with the message and
	 * hides the title, separator and text2 block. Only the OK button closes it, and each call
	 * creates a new dialog, so repeated failures stack up.
	 */
	private fun showAlertDialog(message: String) {
		val inflater: LayoutInflater = requireActivity().layoutInflater
		val layout: View = inflater.inflate(R.layout.dialog_warning_message, null)

		val builder = AlertDialog.Builder(requireContext())
		builder.setView(layout)
		val okButton = layout.findViewById<Button>(R.id.ok_button)

		val thirdMessageTextBlock = layout.findViewById<View>(R.id.text3_block)
		val thirdMessageTextView = layout.findViewById<TextView>(R.id.text3)

		val separatorLine = layout.findViewById<View>(R.id.separator_title)

		thirdMessageTextBlock.visibility = View.VISIBLE
		thirdMessageTextView.text = message

		val textTitle = layout.findViewById<TextView>(R.id.title)

		val secondMessageTextBlock = layout.findViewById<View>(R.id.text2_block)
		secondMessageTextBlock.visibility = View.GONE
		textTitle.visibility = View.GONE
		separatorLine.visibility = View.GONE

		val dialog: AlertDialog = builder.create()
		dialog.setCancelable(false)
		dialog.setCanceledOnTouchOutside(false)
		mDialogs.add(dialog)
		okButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				dialog.dismiss()
			}
		})

		dialog.show()
	}
}
