/*
 * Gathers UI helpers for the app's single-fragment screens: it maps device, group, scene, event
 * and fault types to readable names and icon resources, converts temperatures, screen units and
 * light color values, and shows toasts, dialogs, the soft keyboard and spinning animations. It
 * also drives logout. logout and logoutWhileAppInBackground count the cameras still in a P2P state
 * and wait one second plus one per such camera through scheduleOnce. A timer task then sends
 * AUTH_LOGOUT through Volley, and both the response and error listeners finish the activity stack
 * and reset GlobalInfo through logoutOrQuitCleanUpStaticItems. The lookup tables are lazy maps
 * built on first use, and the object itself keeps only the current toast as changing state.
 */
package com.garlenex.fourSecure.helpers

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

object UIHelper {

    /**
     * Toast currently on screen, kept so that showToast can cancel it before showing the next one.
     * It is read and written only inside showToast's main-thread post, so it stays on the UI
     * thread.
     */
    private var sCurrentToast: Toast? = null

    // map: device type -> readable type name
    fun mapTypeToReadableTypeName(device: Device): String {
        // The readable name comes from the lazily built type map. When device.isHWC_Device is
        // true, " - Z" and device.hwcPin are appended, so a pin of 3 gives "<name> - Z3". Types
        // missing from the map give the localized unknown string and never get the suffix.
        return if (sDeviceTypeToReadableMap.containsKey(device.type))
            sDeviceTypeToReadableMap[device.type]!!+
                    if(device.isHWC_Device) " - Z"+device.hwcPin else ""
        else
            getResString(R.string.v2_unknown)
    }

    /**
     * Same lookup as mapTypeToReadableTypeName but from a bare type string, so no hwcPin suffix is
     * ever added.
     */
    fun mapTypeToReadableTypeNameByType(type: String): String {
        return if (sDeviceTypeToReadableMap.containsKey(type))
            sDeviceTypeToReadableMap[type]!!
        else
            getResString(R.string.v2_unknown)
    }

    /**
     * Fault types use a separate lazy map, and unmapped ones fall back to the same localized
     * unknown string.
     */
    fun mapFaultTypeToReadableTypeNameByType(type: String): String {
        return if (sFaultTypeToReadableMap.containsKey(type))
            sFaultTypeToReadableMap[type]!!
        else
            getResString(R.string.v2_unknown)
    }

    /**
     * The result is the readable type name from mapTypeToReadableTypeName, including any hwcPin
     * suffix.
     */
    fun getDeviceTypeString(device: Device): String {

        val deviceString: String = mapTypeToReadableTypeName(device)
        val areaString: String = MyApplication.instance.getString(R.string.v2_area)
        device.type

        return deviceString

    }

    /**
     * There are three outcomes. With the flavor's isShowAreaType on, it returns the device's own
     * area name, or the localized area label plus the area number when that name is empty (area 2
     * gives "<Area> 2"). With the flag off, or for a null device, it returns an empty string.
     */
    fun getAreaName(device: Device?): String {
        device ?: return ""
        val areaName: String = device.getmAreaName()
        val isAreaEmunConfig: Boolean = FlavorFactory.getFlavorInstance().isShowAreaType
        return if (isAreaEmunConfig && areaName != "")
            areaName
        else if (isAreaEmunConfig && areaName == "")
            MyApplication.instance.getString(R.string.v2_area) + " " + device.area
        else
            ""
    }

    /**
     * Prefers the device name. An empty name falls back to the localized zone label plus the zone
     * number, and a null device gives "".
     */
    fun getDeviceNameOrZone(device: Device?): String {
        device ?: return ""
        return if (device.name != "")
            device.name
        else getResString(R.string.v2_zone) + " " + device.zone

    }

    // map: Device -> Resource ID
    fun mapTypeToTagGroupIconResourceID(group: Group): Int {
        // Groups are keyed by mType rather than by a device type field, and unmapped groups get
        // the generic unknown device icon.
        return if (sTypeToTagGroupIconMap.containsKey(group.mType))
            sTypeToTagGroupIconMap[group.mType]!!
        else
            R.drawable.device_unknown
    }

    /**
     * A type must be present in the icon map before any special case applies, so a radiator,
     * thermostat or dio52 type missing from the map still gets device_unknown. Radiator and
     * thermostat go through setDegreeIcon, and the two dio52 types go through getDIO52ModeIcon,
     * because their icon depends on more than the type string.
     */
    fun mapTypeToDeviceIconResourceID(device: Device): Int {
        return if (sTypeToDeviceIconMap.containsKey(device.type)) {
            when (device.type) {
                "device_type.radiator" -> setDegreeIcon(device)
                "device_type.thermostat" -> setDegreeIcon(device)
                "device_type.dio52_do" -> getDIO52ModeIcon(device)
                "device_type.dio52_di" -> getDIO52ModeIcon(device)
                else -> sTypeToDeviceIconMap[device.type]!!
            }
        } else R.drawable.device_unknown
    }

    /**
     * Picks a mode-specific icon for dio52 outputs and inputs. Mode codes other than "1", "2" and
     * "3", and any other type, leave device_unknown.
     */
    private fun getDIO52ModeIcon(device: Device): Int {
        var modeIcon = R.drawable.device_unknown
        if (device.type == "device_type.dio52_do") {
            when (device.getDIO52Mode()) {
                "1" -> modeIcon = R.drawable.device_dio52_do_m1
                "2" -> modeIcon = R.drawable.device_dio52_do_m2
                "3" -> modeIcon = R.drawable.device_dio52_do_m3
            }
        } else if (device.type == "device_type.dio52_di") {
            // the DI icon follows the mode of the DO sharing the same sid prefix
            val prefix: String = device.sid.dropLast(2)
            // Scans the devices DevicesCenter returns for HAPredicate, and the first DO whose sid
            // starts with the prefix decides the icon. For a DI with sid "AB12" the prefix is
            // "AB". A sid of two characters or fewer leaves an empty prefix, which every DO
            // matches.
            val dio52Do: List<Device> = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)
                    .filter { it.type == "device_type.dio52_do" && it.sid.startsWith(prefix) }
            // When no DO matches, the code is null, falls through the when and keeps
            // device_unknown.
            val modeCode: String? = dio52Do.firstOrNull()?.getDIO52Mode()
            when (modeCode) {
                "1" -> modeIcon = R.drawable.device_dio52_di_m1
                "2" -> modeIcon = R.drawable.device_dio52_di_m2
                "3" -> modeIcon = R.drawable.device_dio52_di_m3
            }
        }
        return modeIcon
    }

    /**
     * Returns the radiator icon for radiators and the thermostat icon for any other type, without
     * reading any temperature from the device.
     */
    fun setDegreeIcon(device: Device): Int {
        return if (device.type == "device_type.radiator") {
            R.drawable.device_radiator
        } else {
            R.drawable.device_thermostat
        }
    }

    fun getDegreeWithCurrentMeasurementUnit(device: Device, degree: String, resources: Resources): String {
        if (degree.isEmpty()) return ""
        return if (device.tempFormat == "F") {
            "${Math.round(degree.toDouble() * 9 / 5 + 32)}${resources.getString(R.string.v2_degree_f)}"
        } else {
            "${degree + resources.getString(R.string.v2_degree_c)}"
        }
    }

    /**
     * Same conversion as getDegreeWithCurrentMeasurementUnit but with no unit suffix; "25" becomes
     * "77" for a Fahrenheit device, while Celsius strings are returned as given.
     */
    fun getDegreeWithoutCurrentMeasurementUnit(device: Device, degree: String, resources: Resources): String {
        if (degree.isEmpty()) return ""
        return if (device.tempFormat == "F") {
            "${Math.round(degree.toDouble() * 9 / 5 + 32)}"
        } else {
            degree
        }
    }

    /**
     * degree is an integer offset added to lowerbound: "5" with lowerbound 60 gives 65 plus the
     * Fahrenheit suffix. No Celsius conversion happens, and a non-integer string throws on toInt.
     */
    fun getDegreeWithFahrenheit(degree: String, resources: Resources, lowerbound: Int): String {
        return "${degree.toInt() + lowerbound}${resources.getString(R.string.v2_degree_f)}"
    }

    /**
     * Unknown or empty scene types fall back to scene_default.
     */
    fun getSceneIconResourceID(sceneType: String): Int {
        return when (sceneType) {
            "disarm" -> R.drawable.scene_disarm
            "wakeup" -> R.drawable.scene_wakeup
            "arm" -> R.drawable.scene_arm
            "cold" -> R.drawable.scene_cold
            "heat" -> R.drawable.scene_heat
            "home" -> R.drawable.scene_home
            "party" -> R.drawable.scene_party
            "sleep" -> R.drawable.scene_sleep
            else -> R.drawable.scene_default
        }
    }

    /**
     * String-keyed twin of mapTypeToDeviceIconResourceID without the radiator, thermostat and
     * dio52 special cases, so those types get their plain map icon.
     */
    fun mapDeviceTypeToDeviceIconResourceID(type: String): Int {
        return if (sTypeToDeviceIconMap.containsKey(type)) sTypeToDeviceIconMap[type]!!
        else R.drawable.device_unknown
    }

    /**
     * Matches nonDeviceAction against strings localized through context, so the action text must
     * be in the same locale to match. Branches are checked in order, so any action containing
     * "http" gets the HTTP icon before any mode comparison.
     */
    fun mapSceneNonDeviceTypeToIconResourceID(context: Context, nonDeviceAction: String): Int {
        return when {
            nonDeviceAction.contains("http") -> R.drawable.http_request
            // All four home-mode labels share the arm-home icon.
            nonDeviceAction == context.getString(R.string.v2_security_mode_home) || nonDeviceAction == context.getString(R.string.v2_security_mode_home_a) || nonDeviceAction == context.getString(R.string.v2_security_mode_home_b) || nonDeviceAction == context.getString(R.string.v2_security_mode_home_c) -> R.drawable.armhome
            nonDeviceAction == context.getString(R.string.v2_security_mode_away) -> R.drawable.armaway
            nonDeviceAction == context.getString(R.string.v2_security_mode_disarm) -> R.drawable.disarm
            nonDeviceAction == context.getString(R.string.v2_et_request_image) || nonDeviceAction == context.getString(R.string.v2_ha_action_request_image_all) || nonDeviceAction == context.getString(R.string.v2_ha_action_request_image_nf) || nonDeviceAction == context.getString(R.string.v2_ha_action_request_image_all_nf) -> R.drawable.request_allimg
            nonDeviceAction == context.getString(R.string.v2_et_request_video) || nonDeviceAction == context.getString(R.string.v2_ha_action_request_video_all) -> R.drawable.request_allvdo
            else -> R.drawable.device_unknown
        }
    }

    /**
     * Event icons have their own fallback, event_unknown, separate from device_unknown.
     */
    fun mapTypeToEventIconResourceID(deviceType: String): Int {
        return if (sTypeToEventIconMap.containsKey(deviceType)) sTypeToEventIconMap[deviceType]!!
        else R.drawable.event_unknown
    }

    /**
     * Scales dp by the display density: 16 dp at density 2.0 gives 32.0 px. The result is a Float
     * and is not rounded.
     */
    fun mapDPToPixel(dp: Int, context: Context): Float {
        val resource: Resources = context.resources
        val metrics: DisplayMetrics = resource.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics)
    }

    /**
     * Uses the scaled density, so the user's font scale is included: 14 sp at density 2.0 and font
     * scale 1.3 gives 36.4 px.
     */
    fun mapSPToPixel(sp: Int, context: Context): Float {
        val resource: Resources = context.resources
        val metrics: DisplayMetrics = resource.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), metrics)
    }

    /**
     * Converts sp to pixels with the scaled density, then divides by the plain density, so the
     * result is sp times the font scale. For example, 14 sp at font scale 1.3 gives 18.2 whatever
     * the density.
     */
    fun mapSpToDp(sp: Int, context: Context): Float {
        val resource: Resources = context.resources
        val metrics: DisplayMetrics = resource.displayMetrics
        val pixel: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), metrics)
        return pixel / metrics.density
    }

    /**
     * Always posts to the main looper, even when called on the main thread, so the runnable runs
     * on a later loop pass and never inline.
     */
    fun runOnUIThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    // UI set up
    fun tintAppcomapRadioButtonForAPILess21(view: AppCompatRadioButton) {
        // Runs only below API 21; newer versions leave the button's tint untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The negated attribute means not checked. Both states map to the same cool-mode
            // color, so checked and unchecked buttons are tinted alike.
            val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
            val colors = intArrayOf(ContextCompat.getColor(view.context, R.color.thermostat_mode_cool),
                    ContextCompat.getColor(view.context, R.color.thermostat_mode_cool))

            val colorList = ColorStateList(states, colors)
            view.supportButtonTintList = colorList
        }
    }

    fun tintWidget(view: View, color: Int) {
        // color is a color resource id resolved through ContextCompat, not an ARGB value. mutate()
        // gives this view its own drawable state, so the tint does not spread to other views
        // sharing the same background resource.
        val drawable: Drawable = DrawableCompat.wrap(view.background)
        DrawableCompat.setTint(drawable.mutate(), ContextCompat.getColor(view.context, color))
        // Assigning the wrapped drawable back makes the view draw the tinted copy.
        view.background = drawable
    }

    // UI operation
    fun logoutOrQuitCleanUpStaticItems() {
        // Restores each GlobalInfo session value listed here to its default. The logout listeners
        // call this after finishAffinity and before LoginActivity starts, so the next login begins
        // from these values.
        GlobalInfo.sLoginIdentity = Constants.LOGIN_IDENTITY_USER
        GlobalInfo.sIsMasterUser = false
        GlobalInfo.sXML_Version = 6
        GlobalInfo.sUserID = ""
        GlobalInfo.sId = ""
        GlobalInfo.sMacID = ""
        GlobalInfo.sMasterMacID = ""
        GlobalInfo.sUserInfo = UserInfo("", "", "", "", "", 0)
        GlobalInfo.sFMVersion = ""
        GlobalInfo.sAskedRecordAudioPermission = false
        GlobalInfo.sServicePlanLevel = "0"
        GlobalInfo.sRegisterNewPanelUser = true
        GlobalInfo.sBioActivated = ""
        GlobalInfo.sIsFingerprintLogin = false
        GlobalInfo.sIpcamViewTime = "3"
        GlobalInfo.sIPCamMaximum = "8"
        GlobalInfo.sSecomUserLevel = LevelType.Manager
        GlobalInfo.sSecomAccessLevel = "1"
        GlobalInfo.sTempertureFormat = "C"
        GlobalInfo.sWeightFormat = "kg"
        GlobalInfo.sArmLoading = false
        GlobalInfo.sAreaInfo = JSONArray()
        GlobalInfo.sEnableGeoFencing = false
        GlobalInfo.sGeoFencingLat = 0.0f
        GlobalInfo.sGeoFencingLong = 0.0f
        GlobalInfo.sGeoFencingRadius = 0.0f
        GlobalInfo.sGeofencingDataReady = false
        GlobalInfo.sGeofencingMethod = 1
        GlobalInfo.sOwnPanelsCount = 1
        GlobalInfo.sPanelName = ""
        GlobalInfo.sPanelType = ""
        GlobalInfo.sSecurity = "0"
        GlobalInfo.sPers = "0"
        GlobalInfo.sMedical = "0"
        GlobalInfo.sWifiSetupType = 7
        GlobalInfo.sFeatureCombination = 0
        GlobalInfo.sPlatformType = "1"
        GlobalInfo.sMasterPanelCount = 0
        LogUtils.d("climax.4secure", "clear static items")
    }

    /**
     * Each call returns a new animation object, so views never share one.
     */
    fun getRotateAnimation(): RotateAnimation {
        // Both pivots sit at half the view's width and height, so the view spins about its own
        // center.
        val rotateAnimation = RotateAnimation(0F, 360F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
        rotateAnimation.interpolator = LinearInterpolator()
        // Makes one full turn every 3000 ms at constant speed, repeating until cancelled.
        rotateAnimation.duration = 3000
        rotateAnimation.repeatCount = Animation.INFINITE
        return rotateAnimation
    }

    fun startAnimation(imgView: ImageView?) {
        if (imgView != null) {
            // An animation already attached to the view is restarted instead of attaching a second
            // one, so repeated calls don't stack rotations.
            var rotateAnim = imgView.animation
            if (rotateAnim == null) {
                rotateAnim = getRotateAnimation()
                imgView.animation = rotateAnim
            }
            rotateAnim.start()
        }
    }

    fun stopAnimation(imgView: ImageView?) {
        if (imgView != null) {
            val rotateAnim = imgView.animation

            // cancel stops the running animation, and clearAnimation then detaches it, so the next
            // startAnimation builds a fresh one.
            rotateAnim?.cancel()
            imgView.clearAnimation()
        }
    }

    /**
     * Resolves a string by its resource name at run time. getIdentifier returns 0 for unknown
     * names, getString(0) then throws, and the catch turns that into null.
     */
    fun getStringResourceByName(aString: String): String? {
        val packageName: String = MyApplication.instance.packageName
        val resID: Int = MyApplication.instance.resources.getIdentifier(aString, "string", packageName)
        try {
            return MyApplication.instance.getString(resID)
        } catch (exception: Exception) {

        }
        return null
    }

    /**
     * The four animations are enter, exit, pop-enter and pop-exit, so Back plays the reverse
     * slide. The transaction joins the back stack under tag (null is allowed), and the activity
     * layout must contain R.id.fragment_container.
     */
    fun replaceFragmentWithAnimationNext(activity: SingleFragmentActivity, fragment: Fragment, tag: String? = null) {
        val manager: FragmentManager = activity.supportFragmentManager
        val transaction: FragmentTransaction = manager.beginTransaction()
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right)
        transaction.replace(R.id.fragment_container, fragment, tag)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    /**
     * No back-stack entry is added, so Back does not return to the replaced fragment, and only the
     * enter and exit animations are set.
     */
    fun replaceFragmentWithAnimationBack(activity: SingleFragmentActivity, fragment: Fragment) {
        val manager: FragmentManager = activity.supportFragmentManager
        val transaction: FragmentTransaction = manager.beginTransaction()
        transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
        transaction.replace(R.id.fragment_container, fragment)
        transaction.commit()
    }

    /**
     * Fires on the scheduleOnce timer thread after the camera wait. The activity and dialog are
     * held weakly, so a pending timer does not keep a closed screen in memory.
     */
    private class LogoutTimerTask: TimerTask {
        private val mActivityWeakReference: WeakReference<SingleFragmentActivity>
        private val mDialogWeakReference: WeakReference<ProgressDialog>
        private var mToastMessage: String?

        constructor(activity: SingleFragmentActivity, dialog: ProgressDialog, toastMessage: String?): super() {
            mActivityWeakReference = WeakReference(activity)
            mDialogWeakReference = WeakReference(dialog)
            mToastMessage = toastMessage
        }

        override fun run() {
            // The work is posted to the main thread because it touches a dialog, a toast and the
            // activity.
            runOnUIThread(Runnable {
                // The toast appears even when the activity is already gone, because the activity
                // check comes after it.
                if (mToastMessage != null) {
                    UIHelper.showToast(mToastMessage!!)
                }

                val dialog: ProgressDialog? = mDialogWeakReference.get()
                val activity = mActivityWeakReference.get()
                // Without a live activity the second logout step is skipped, and no AUTH_LOGOUT
                // request is sent.
                if (activity == null) return@Runnable
                // Dismisses the closing-connections dialog only while it is showing and the
                // activity is not finishing, so a dialog whose window is gone is left alone.
                if (dialog != null && dialog.isShowing && dialog.context != null && !activity.isFinishing) {
                    dialog.dismiss()
                }

                // Hands over to doLogOut, which opens its own loading dialog and sends
                // AUTH_LOGOUT.
                doLogOut(activity)

            })
        }
    }
    /**
     * Background counterpart of LogoutTimerTask: it shows no dialog or toast, and run calls
     * doLogOutInBackground directly on the timer thread without posting to the main thread.
     */
    private class LogoutBackgroundTimerTask: TimerTask {
        private val mActivityWeakReference: WeakReference<SingleFragmentActivity>

        constructor(activity: SingleFragmentActivity): super() {
            mActivityWeakReference = WeakReference(activity)
        }

        override fun run() {
            val activity = mActivityWeakReference.get()
            // A collected or finishing activity means the logout request is never sent.
            if (activity == null || activity.isFinishing)
                return

            doLogOutInBackground(activity)

        }

    }
    /**
     * Uses the same camera wait as logout, but shows no progress dialog, leaves the websocket
     * alone and never opens LoginActivity; the background listeners only finish the activity stack
     * and reset globals.
     */
    fun logoutWhileAppInBackground(activity: SingleFragmentActivity) {

        val devicesCenter = DevicesCenter.getInstace()
        // Cameras in any P2P state (audio, video, session or initializing) are counted before the
        // DevicesCenter instance is invalidated below.
        val disconnectingCameras =
                devicesCenter.ipCamDevices.filter {
                    it.isP2PIceAudioConnected ||
                    it.isP2PIceVideoConnected ||
                    it.isP2PSessionCreated ||
                    it.isP2PInitializing
                }
        // The wait is a one-second base plus one second per counted camera, so two active cameras
        // give 3000 ms.
        var delayTimeMS = 1000
        disconnectingCameras.forEach {
            delayTimeMS += 1000
        }
        CommandFragment.clearTokenExpirationListener()
        DevicesCenter.getInstace().invalidateInstance()
        // wait until all cameras disconnect, then turn logout
        scheduleOnce(LogoutBackgroundTimerTask(activity), delayTimeMS.toLong())

    }
    /**
     * Runs [task] once after [delayMs] on a timer thread of its own, which ends once the task has
     * run.
     */
    @JvmStatic
    fun scheduleOnce(task: TimerTask, delayMs: Long) {
        // Each call creates its own non-daemon Timer, so delays from separate calls never queue
        // behind one another on a shared timer thread.
        val timer = Timer(false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Calling Timer.cancel from inside a running task still lets that task finish, so
                // the wrapped task runs after the cancel.
                timer.cancel()
                task.run()
            }
        }, delayMs)
    }

    /**
     * Resolves through the application instance, so callers need no activity or context.
     */
    fun getResString(res: Int): String {
        return MyApplication.instance.getString(res)
    }
    /**
     * Takes a color resource id and returns the resolved ARGB int.
     */
    fun getResColor(res: Int): Int {
        return ContextCompat.getColor(MyApplication.instance, res)
    }
    /**
     * Can be called from any thread, because the work is posted to the main looper. There the
     * previous toast is cancelled first, so rapid calls replace each other instead of queueing.
     */
    fun showToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            sCurrentToast?.cancel()
            val context: Context = MyApplication.instance
            sCurrentToast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            sCurrentToast?.show()
        }
    }
    /**
     * Builds "CO2" with a smaller digit. The span covers index 2 to 3, which is the "2", at 8 dip;
     * the true flag means dip, not px.
     */
    fun co2Text(): SpannableStringBuilder {
        val co2: SpannableStringBuilder = SpannableStringBuilder()
        co2.append("CO2")
        // SPAN_EXCLUSIVE_INCLUSIVE stretches the span over any text later appended right after the
        // "2".
        co2.setSpan(AbsoluteSizeSpan(8, true), 2, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        return co2
    }
    /**
     * Yes finishes the host activity, but only while the fragment's state is not saved; Cancel
     * just closes the dialog. requireContext throws if the fragment is not attached.
     */
    fun showExitWizzardDialog(fragment: CommandFragment) {

        val context: Context = fragment.requireContext()
        val doneMessage: String = MyApplication.instance.getString(R.string.v2_wifi_wizard_exit_alert)

        DialogUtils.showCommonDialog(context,
                positiveButtonText = MyApplication.instance.getString(R.string.v2_yes),
                negativeButtonText = MyApplication.instance.getString(R.string.v2_cancel),
                message = doneMessage,
                positiveCallback = {
                    if (!fragment.isStateSaved) {
                        fragment.activity?.finish()
                    }
                })


    }
    /**
     * Asks whether to retry a failed request; Retry runs retryCallback, Cancel only closes the
     * dialog. Nothing is shown without a context.
     */
    fun showRetryDialog(context: Context?, retryCallback: () -> Unit) {
        context ?: return
        DialogUtils.showCommonDialog(context,
                positiveButtonText = getResString(R.string.v2_retry),
                negativeButtonText = getResString(R.string.v2_cancel),
                message = getResString(R.string.v2_mg_command_error_other_failure),
                positiveCallback = retryCallback)
    }
    /**
     * Nothing is shown while the activity is finishing. On Yes, confirmCallback runs first, then
     * the full logout without a toast.
     */
    fun showConfirmExitDialog(activity: SingleFragmentActivity, confirmCallback: (() -> Unit)? = null) {

        if (!activity.isFinishing) {
            val context: Context = activity
            val doneMessage: String = MyApplication.instance.getString(R.string.v2_mg_confirm_quit)
            DialogUtils.showCommonDialog(context,
                    positiveButtonText = MyApplication.instance.getString(R.string.v2_yes),
                    negativeButtonText = MyApplication.instance.getString(R.string.v2_cancel),
                    message = doneMessage,
                    positiveCallback = { confirmCallback?.invoke(); logout(activity, null) })
        }
    }
    /**
     * Installer variant of showConfirmExitDialog: Yes runs confirmCallback and then
     * logoutForInstaller, which skips the camera wait.
     */
    fun showInstallerConfirmExitDialog(activity: SingleFragmentActivity, confirmCallback: (() -> Unit)? = null) {

        if (!activity.isFinishing) {
            val context: Context = activity
            val doneMessage: String = MyApplication.instance.getString(R.string.v2_mg_confirm_quit)
            DialogUtils.showCommonDialog(context,
                    positiveButtonText = MyApplication.instance.getString(R.string.v2_yes),
                    negativeButtonText = MyApplication.instance.getString(R.string.v2_cancel),
                    message = doneMessage,
                    positiveCallback = { confirmCallback?.invoke(); logoutForInstaller(activity) })
        }
    }
    /**
     * Yes runs logout with toastMessage, which LogoutTimerTask shows after the camera wait. Unlike
     * the confirm-exit dialogs, this one does not check whether the activity is finishing.
     */
    fun logoutWithConfirmDialog(activity: SingleFragmentActivity, isCancelable: Boolean, toastMessage: String? = null) {

        val context: Context = activity
        val doneMessage: String = getResString(R.string.v2_mg_iap_relogin)
        DialogUtils.showCommonDialog(context,
                positiveButtonText = getResString(R.string.v2_yes),
                negativeButtonText = getResString(R.string.v2_cancel),
                message = doneMessage,
                positiveCallback = { logout(activity, toastMessage) })

    }
    /**
     * Logout runs in two stages. Stage one happens here: count connecting cameras, clear the token
     * listener, invalidate DevicesCenter, show a non-cancelable dialog, schedule LogoutTimerTask
     * and tear down the websocket. Stage two runs in the timer task after the wait and sends
     * AUTH_LOGOUT through doLogOut. That request still reads GlobalInfo.sToken, so globals must
     * not be reset before it is built.
     */
    fun logout(activity: SingleFragmentActivity, toastMessage: String?) {

        val devicesCenter = DevicesCenter.getInstace()
        val disconnectingCameras =
                devicesCenter.ipCamDevices.filter {
                    it.isP2PIceAudioConnected ||
                    it.isP2PIceVideoConnected ||
                    it.isP2PSessionCreated ||
                    it.isP2PInitializing
                }
        // One active camera gives a 2000 ms wait.
        var delayTimeMS = 1000
        disconnectingCameras.forEach {
            delayTimeMS += 1000
        }
        CommandFragment.clearTokenExpirationListener()
        DevicesCenter.getInstace().invalidateInstance()

        // Cannot be cancelled by touch or Back, so the user can't dismiss it during the camera
        // wait; LogoutTimerTask dismisses it.
        val logoutDialog = ProgressDialog(activity, R.style.ProgressDialogStyle)
        logoutDialog.setCanceledOnTouchOutside(false)
        logoutDialog.setCancelable(false)
        logoutDialog.setMessage(getResString(R.string.v2_mg_cm_closing_all_connections))
        logoutDialog.show()

        // wait until all cameras disconnect, then turn logout
        scheduleOnce(LogoutTimerTask(activity, logoutDialog, toastMessage), delayTimeMS.toLong())

        //disconnect web socket
        WebsocketReceiver.getInstance().deInit()
    }
    // installer logout
    fun logoutForInstaller(activity: SingleFragmentActivity) {

        // Installer logout has no camera wait. DevicesCenter is invalidated and AUTH_LOGOUT is
        // sent straight away, and the websocket is torn down right after the request is queued.
        DevicesCenter.getInstace().invalidateInstance()

        val logoutDialog = ProgressDialog(activity, R.style.ProgressDialogStyle)
        logoutDialog.setCanceledOnTouchOutside(false)
        logoutDialog.setCancelable(false)
        logoutDialog.setMessage(getResString(R.string.v2_mg_loading))

        // The dialog is shown only if the activity is not finishing, but the request is sent
        // either way.
        if (!activity.isFinishing) logoutDialog.show()

        // Weak references let the activity and dialog be collected if the response arrives after
        // they are gone; the listeners then do nothing.
        val activityWeakReference: WeakReference<AppCompatActivity> = WeakReference(activity)
        val dialogWeakReference: WeakReference<ProgressDialog> = WeakReference(logoutDialog)
        val params = JSONObject()
        // The params object stays empty, and the session is named by GlobalInfo.sToken as read at
        // this moment.
        val request = Command.makeCommandRequest(HomePortalCommands.commandPrefix,
                HomePortalCommands.AUTH_LOGOUT, GlobalInfo.sToken, params,
                LogoutForInstallerResponseListener(activityWeakReference, dialogWeakReference),
                LogoutForInstallerErrorListener(activityWeakReference, dialogWeakReference))

        VolleySingleton.getInstance(MyApplication.instance).addToRequestQueue(request)

        WebsocketReceiver.getInstance().deInit()
    }
    /**
     * Success and failure are handled the same way, so a failed server logout still ends the local
     * session and returns the user to the login screen.
     */
    private class LogoutForInstallerResponseListener(
            private val mActivityWeakReference: WeakReference<AppCompatActivity>,
            private val mDialogWeakReference: WeakReference<ProgressDialog>) : Response.Listener<JSONObject> {

        override fun onResponse(response: JSONObject) {
            val activity = mActivityWeakReference.get()
            // If the activity is gone or finishing, nothing happens: globals are not reset and
            // LoginActivity is not started.
            if (activity == null || activity.isFinishing) return

            val dialog = mDialogWeakReference.get()
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
            // finishAffinity finishes this activity and those below it in the task with the same
            // affinity, before globals are reset.
            activity.finishAffinity()

            logoutOrQuitCleanUpStaticItems()

            // turn to LoginActivity
            val intent = LoginActivity.newIntent(MyApplication.instance)
            MyApplication.instance.startActivity(intent)

        }
    }
    /**
     * Mirrors LogoutForInstallerResponseListener, adding a check that the dialog still has a
     * context before dismissing it.
     */
    private class LogoutForInstallerErrorListener(
            private val mActivityWeakReference: WeakReference<AppCompatActivity>,
            private val mDialogWeakReference: WeakReference<ProgressDialog>) : Response.ErrorListener {

        override fun onErrorResponse(error: VolleyError) {
            val activity = mActivityWeakReference.get()
            if (activity == null || activity.isFinishing) return

            val dialog = mDialogWeakReference.get()
            if (dialog != null && dialog.isShowing && dialog.context != null) {
                dialog.dismiss()
            }
            activity.finishAffinity()

            logoutOrQuitCleanUpStaticItems()

            // turn to LoginActivity
            val intent = LoginActivity.newIntent(MyApplication.instance)
            MyApplication.instance.startActivity(intent)

        }
    }
    /**
     * Used by doLogOutInBackground. It finishes the activity stack and resets globals but starts
     * no LoginActivity.
     */
    private class AUTH_LOGOUT_BackgroundResponseListener: Response.Listener<JSONObject> {
        private val mActivityWeakReference: WeakReference<AppCompatActivity>
        constructor(activity: WeakReference<AppCompatActivity>) {
            mActivityWeakReference = activity
        }

        override fun onResponse(response: JSONObject) {
            val activity = mActivityWeakReference.get()
            if (activity == null || activity.isFinishing) return

            activity.finishAffinity()

            logoutOrQuitCleanUpStaticItems()

        }
    }

    /**
     * Error twin of AUTH_LOGOUT_BackgroundResponseListener with the same steps, so background
     * logout completes locally whatever the server returns.
     */
    private class AUTH_LOGOUT_BackgroundErrorListener: Response.ErrorListener {
        private val mActivityWeakReference: WeakReference<AppCompatActivity>
        constructor(activity: WeakReference<AppCompatActivity>) {
            mActivityWeakReference = activity
        }

        override fun onErrorResponse(error: VolleyError) {
            val activity = mActivityWeakReference.get()
            if (activity == null || activity.isFinishing) return

            activity.finishAffinity()

            logoutOrQuitCleanUpStaticItems()

        }
    }
    /**
     * Completes the foreground logout started by doLogOut: it dismisses the loading dialog,
     * finishes the activity stack, resets GlobalInfo and opens LoginActivity.
     */
    private class AUTH_LOGOUTResponseListener: Response.Listener<JSONObject> {
        private val mActivityWeakReference: WeakReference<AppCompatActivity>
        private val mDialogWeakReference: WeakReference<ProgressDialog>
        constructor(activity: WeakReference<AppCompatActivity>,  dialog: WeakReference<ProgressDialog>) {
            mActivityWeakReference = activity
            mDialogWeakReference = dialog
        }

        override fun onResponse(response: JSONObject) {
            val activity = mActivityWeakReference.get()
            if (activity == null || activity.isFinishing) return

            val dialog = mDialogWeakReference.get()
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
            activity.finishAffinity()

            logoutOrQuitCleanUpStaticItems()

            // turn to LoginActivity
            val intent = LoginActivity.newIntent(MyApplication.instance)
            MyApplication.instance.startActivity(intent)

        }
    }
    /**
     * Error path of doLogOut's request. It matches the response listener, so the user reaches
     * LoginActivity even when AUTH_LOGOUT fails.
     */
    private class AUTH_LOGOUTErrorListener: Response.ErrorListener {
        private val mActivityWeakReference: WeakReference<AppCompatActivity>
        private val mDialogWeakReference: WeakReference<ProgressDialog>
        constructor(activity: WeakReference<AppCompatActivity>,  dialog: WeakReference<ProgressDialog>) {
            mActivityWeakReference = activity
            mDialogWeakReference = dialog
        }

        override fun onErrorResponse(error: VolleyError) {
            val activity = mActivityWeakReference.get()
            if (activity == null || activity.isFinishing) return

            val dialog = mDialogWeakReference.get()
            if (dialog != null && dialog.isShowing && dialog.context != null) {
                dialog.dismiss()
            }
            activity.finishAffinity()

            logoutOrQuitCleanUpStaticItems()

            // turn to LoginActivity
            val intent = LoginActivity.newIntent(MyApplication.instance)
            MyApplication.instance.startActivity(intent)

        }
    }
    /**
     * Sends AUTH_LOGOUT with no UI from the scheduleOnce timer thread, and its listeners hold only
     * a weak reference to the activity.
     */
    private fun doLogOutInBackground(activity: AppCompatActivity) {
        // turn logout!!

        val activityWeakReference: WeakReference<AppCompatActivity> = WeakReference(activity)
        val params = JSONObject()
        val request = Command.makeCommandRequest(HomePortalCommands.commandPrefix,
                HomePortalCommands.AUTH_LOGOUT, GlobalInfo.sToken, params,
                AUTH_LOGOUT_BackgroundResponseListener(activityWeakReference),
                AUTH_LOGOUT_BackgroundErrorListener(activityWeakReference))

        VolleySingleton.getInstance(MyApplication.instance).addToRequestQueue(request)

    }
    /**
     * Second stage of logout, called on the main thread by LogoutTimerTask after the
     * closing-connections dialog was dismissed. It shows a loading dialog and sends AUTH_LOGOUT,
     * and that request's listeners dismiss this dialog and finish the logout.
     */
    private fun doLogOut(activity: AppCompatActivity) {
        // turn logout!!
        val logoutDialog = ProgressDialog(activity, R.style.ProgressDialogStyle)
        logoutDialog.setCanceledOnTouchOutside(false)
        logoutDialog.setCancelable(false)
        logoutDialog.setMessage(getResString(R.string.v2_mg_loading))

        // The request is queued even when the dialog is not shown.
        if (!activity.isFinishing) logoutDialog.show()

        val activityWeakReference: WeakReference<AppCompatActivity> = WeakReference(activity)
        val dialogWeakReference: WeakReference<ProgressDialog> = WeakReference(logoutDialog)
        val params = JSONObject()
        val request = Command.makeCommandRequest(HomePortalCommands.commandPrefix,
                HomePortalCommands.AUTH_LOGOUT, GlobalInfo.sToken, params,
                AUTH_LOGOUTResponseListener(activityWeakReference, dialogWeakReference),
                AUTH_LOGOUTErrorListener(activityWeakReference, dialogWeakReference))

        VolleySingleton.getInstance(MyApplication.instance).addToRequestQueue(request)

    }
    fun showSoftKeyboard(activity: Activity, focusView: View) {
        // Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread such as the main thread. Posting defers the focus and keyboard request until
        // after the current message.
        Handler().post {
            focusView.requestFocus()
            val inputManager: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT)
        }
    }
    fun hideSoftKeyboard(activity: Activity) {
        val inputManager: InputMethodManager = activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard using the decor root view's window token, so it does not depend on
        // which view has focus. Flags 0 sets no HIDE_IMPLICIT_ONLY restriction.
        val v = activity.window.decorView.rootView
        inputManager.hideSoftInputFromWindow(v.windowToken, 0)

    }

    /**
     * Reformats time from srcFormat into the date order given by GlobalInfo.sUserInfo.mDateFormat.
     * 0 puts the year first, 1 the day first, and anything else the month first, each followed by
     * 24-hour time. Strings that fail the strict check return "" instead of throwing.
     */
    fun getTimeInUserFormat(time: String, srcFormat: String): String {

        if (!isTimeValid(time, srcFormat)) {
            return ""
        }

        val simpleDate1 = SimpleDateFormat(srcFormat, Locale.getDefault())
        val simpleDate2 = when (GlobalInfo.sUserInfo.mDateFormat) {
            // Each pattern separates date and time with two spaces, and substringBefore below cuts
            // at the first one.
            0 -> SimpleDateFormat("yyyy/MM/dd  HH:mm:ss", Locale.getDefault())
            1 -> SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.getDefault())
            else -> SimpleDateFormat("MM/dd/yyyy  HH:mm:ss", Locale.getDefault())
        }

        val date: Date = simpleDate1.parse(time)
        val str2: String = simpleDate2.format(date)

        val flavor = FlavorFactory.getFlavorInstance()
        // Flavors with in-app purchase enabled get only the date part; for day-first output that
        // is just the dd/MM/yyyy text.
        return if (flavor.isEnableInAppPurchase){
            //only get the date part
            str2.substringBefore(" ")
        }else{
            str2
        }

    }

    /**
     * Parses with leniency off, so out-of-range fields such as month 13 are rejected rather than
     * rolled over. A ParseException is logged and reported as false.
     */
    private fun isTimeValid(time: String, srcFormat: String): Boolean {
        val format = SimpleDateFormat(srcFormat, Locale.getDefault())
        var isValid = false
        try {
            format.isLenient = false
            format.parse(time)
            isValid = true
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return isValid
    }

    /**
     * Maps a 0 to 254 saturation onto a 0 to 10 seek bar level through a whole percentage,
     * rounding halves up. 200 gives 78%, which is 7 with remainder 8, so 8; 127 gives 50%, so 5;
     * 254 gives 10.
     */
    fun mapSaturationValueToProgressLevel(saturationValue: Int): Int {
        val percentage = (saturationValue / 254.0F * 100).toInt()
        var progress = percentage / 10
        // round to the nearest level
        if (percentage % 10 >= 5) {
            progress++
        }
        LogUtils.d("climax.4secure", "map saturation from $saturationValue to seekbar progress $progress")
        return progress
    }

    fun mapHueValueToProgress(value: Int): Int {
        // Scales 0 to 254 onto the 0 to 1535 hue bar with integer division: 127 gives 194945/254 =
        // 767. Values above 254 are clamped to 1535.
        val progress = value * 1535 / 254
        return if (progress > 1535) 1535 else progress
    }

    // hue seek bar runs through six 256-step color segments
    fun mapHueSeekBarProgressToActualColor(progress: Int): Int {
        // Each segment ramps one channel while the others sit at 0 or 255: red to yellow, yellow
        // to green, green to cyan, cyan to blue, blue to magenta, magenta to red. Progress 300
        // lies in the second segment, so red = 255 - 44 = 211 and green = 255. Progress of 1536 or
        // more matches no branch and yields opaque black.
        var red = 0
        var green = 0
        var blue = 0
        when {
            progress < 256 -> {
                red = 255
                green = progress
            }
            progress < 512 -> {
                red = 255 - progress % 256
                green = 255
            }
            progress < 768 -> {
                green = 255
                blue = progress % 256
            }
            progress < 1024 -> {
                green = 255 - progress % 256
                blue = 255
            }
            progress < 1280 -> {
                red = progress % 256
                blue = 255
            }
            progress < 1536 -> {
                red = 255
                blue = 255 - progress % 256
            }
        }
        return Color.argb(255, red, green, blue)
    }

    /**
     * Approximates the RGB of a color temperature in kelvin, with each channel clamped to 0 to 255
     * and rounded. Red stays 255 up to 6504 K. Green follows a log curve below that and a power
     * curve above. Blue is 255 from 6504 K, 0 at or below 1900 K, and on a log curve between. At
     * 3000 K, green is ln(30)*99.47-161.12 ≈ 177 and blue is ln(20)*138.52-305.04 ≈ 110, giving
     * (255, 177, 110).
     */
    fun temptoRGB(temp: Double): Array<Double> {
        val value = temp / 100.0
        var red: Double
        var green: Double
        // At exactly 6504 K the lower red and green branch and the upper blue branch both apply,
        // giving (255, 254, 255).
        if (temp <= 6504) {
            red = 255.0
            green = Math.log(value) * 99.4708025861 - 161.1195681661
            if (green < 0) green = 0.0
            if (green > 255) green = 255.0
        } else {
            val offset = value - 60
            red = 329.698727446 * Math.pow(offset, -0.1332047592)
            if (red < 0) red = 0.0
            if (red > 255) red = 255.0
            green = Math.pow(offset, -0.0755148492) * 288.1221695283
            if (green < 0) green = 0.0
            if (green > 255) green = 255.0
        }
        var blue: Double
        if (temp >= 6504) {
            blue = 255.0
        } else if (value <= 19) {
            blue = 0.0
        } else {
            blue = Math.log(value - 10) * 138.5177312231 - 305.0447927307
            if (blue < 0) blue = 0.0
            if (blue > 255) blue = 255.0
        }
        return arrayOf(Math.round(red).toDouble(), Math.round(green).toDouble(), Math.round(blue).toDouble())
    }

    // binary search for the temperature whose blue/red ratio matches, returned in mireds
    fun rgbToTemp(r: Int, g: Int, b: Int): Int {
        // The search covers 1000 to 40000 K and stops once the range is narrower than 0.4 K. Only
        // the blue/red ratio is compared. That ratio from temptoRGB never falls as temperature
        // rises, so a candidate at or above the target ratio moves the upper bound down. A final
        // temp near 6500 K returns 1,000,000/6500 ≈ 153. With r = 0 the target ratio becomes
        // infinite or NaN, the test never holds, and the result approaches 25.
        var temp = 0.0
        var minTemp = 1000.0
        var maxTemp = 40000.0
        while (maxTemp - minTemp > 0.4) {
            temp = (maxTemp + minTemp) / 2
            val rgb = temptoRGB(temp)
            if (rgb[2] / rgb[0] >= b.toDouble() / r) {
                maxTemp = temp
            } else {
                minTemp = temp
            }
        }
        return (Math.pow(10.0, 6.0) / temp).toInt()
    }

    /**
     * Builds chromaticity x and y from the XYZ sums, forms n = (x - 0.332)/(0.1858 - y), and
     * evaluates a cubic in n to give kelvin. Black input makes the sums zero and the result NaN.
     */
    fun testRGBtoTemp(r: Int, g: Int, b: Int): Double {
        val xyz = DoubleArray(3)
        ColorUtils.RGBToXYZ(r, g, b, xyz)
        val n = (xyz[0] / (xyz[0] + xyz[1] + xyz[2]) - 0.332) / (0.1858 - xyz[1] / (xyz[0] + xyz[1] + xyz[2]))
        return 449 * Math.pow(n, 3.0) + 3525 * Math.pow(n, 2.0) + n * 6823.3 + 5520.33
    }

    /**
     * position indexes the trv_offset_f or trv_offset_c string array, chosen by tempFormat, and
     * the matching unit suffix is appended. Formats other than "F" and "C" return "", and an
     * out-of-range position throws IndexOutOfBoundsException.
     */
    fun getOffsetWithDegree(device: Device, position: Int): String {
        val resources: Resources = MyApplication.instance.resources
        when (device.tempFormat) {
            "F" -> {
                val offsets = ArrayList(resources.getStringArray(R.array.trv_offset_f).toMutableList())
                return offsets[position] + resources.getString(R.string.v2_degree_f)
            }
            "C" -> {
                val offsets = ArrayList(MyApplication.instance.resources.getStringArray(R.array.trv_offset_c).toMutableList())
                return offsets[position] + resources.getString(R.string.v2_degree_c)
            }
        }
        return ""
    }

    /**
     * Scales 0 to 254 onto a 0 to 360 hue angle in degrees, so 127 gives 180.0.
     */
    fun mapHueValueToColor(value: Int): Float {
        return value.toFloat() / 254 * 360.0F
    }

    /**
     * Each lookup table is built by its initializer on first access and then reused. The default
     * synchronized lazy mode builds each one at most once, even under concurrent first use.
     */
    private val sDeviceTypeToReadableMap: HashMap<String, String> by lazy(DeviceTypeReadableMapInitializer)
    private val sTypeToTagGroupIconMap: HashMap<String, Int> by lazy(TagGroupIconMapInitializer)

    private val sTypeToDeviceIconMap: HashMap<String, Int> by lazy(DeviceIconMapInitializer)

    private val sTypeToEventIconMap: HashMap<String, Int> by lazy(EventIconMapInitializer)

    private val sFaultTypeToReadableMap: HashMap<String, String> by lazy(FaultTypeReadableMapInitializer)

}
