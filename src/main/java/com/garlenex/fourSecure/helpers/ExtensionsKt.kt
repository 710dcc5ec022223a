/*
 * Converts between the string codes stored on devices, scenes and groups and the values the UI
 * shows or selects, and adds a few View and EditText helpers. Most converters are `when` lookups
 * with a fallback branch. The alarm and area converters read localized strings through
 * MyApplication.instance, so the application instance must exist before they run, and their
 * results follow the device locale. The JvmName annotation fixes the class name that Java callers
 * use to reach these functions.
 */
@file:JvmName("ExtensionsKt")
package com.garlenex.fourSecure.helpers

import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group

/**
 * Maps an alarm id to its display string; unknown ids are returned unchanged.
 * Keep in sync with [toTriggerAlarmValue].
 */
fun String.toAlarmString(): String {
    return when (this) {
        "0" -> MyApplication.instance.resources.getString(R.string.v2_alarm_any)
        "4" -> MyApplication.instance.resources.getString(R.string.v2_alarm_burglar_entry)
        "5" -> MyApplication.instance.resources.getString(R.string.v2_cid_1130)
        "6" -> MyApplication.instance.resources.getString(R.string.v2_cid_1111)
        "7" -> MyApplication.instance.resources.getString(R.string.v2_cid_1100)
        "8" -> MyApplication.instance.resources.getString(R.string.v2_cid_1154)
        "9" -> MyApplication.instance.resources.getString(R.string.v2_cid_1122)
        "10" -> MyApplication.instance.resources.getString(R.string.v2_cid_1120)
        "11" -> MyApplication.instance.resources.getString(R.string.v2_cid_1101)
        "12" -> MyApplication.instance.resources.getString(R.string.v2_cid_1110)
        "13" -> MyApplication.instance.resources.getString(R.string.v2_cid_1162)
        "14" -> MyApplication.instance.resources.getString(R.string.v2_cid_1136)
        "15" -> MyApplication.instance.resources.getString(R.string.v2_alarm_emergency_quiet)
        "16" -> MyApplication.instance.resources.getString(R.string.v2_cid_1158)
        "17" -> MyApplication.instance.resources.getString(R.string.v2_cid_1159)
        "23" -> MyApplication.instance.resources.getString(R.string.v2_cid_1170)
        "24" -> MyApplication.instance.resources.getString(R.string.v2_cid_1171)
        "25" -> MyApplication.instance.resources.getString(R.string.v2_cid_1172)
        "18" -> MyApplication.instance.resources.getString(R.string.v2_cid_1151)
        "19" -> MyApplication.instance.resources.getString(R.string.v2_cid_1114)
        "90" -> MyApplication.instance.resources.getString(R.string.v2_cid_1760)
        "91" -> MyApplication.instance.resources.getString(R.string.v2_cid_1761)
        "92" -> MyApplication.instance.resources.getString(R.string.v2_cid_1762)
        "93" -> MyApplication.instance.resources.getString(R.string.v2_cid_1763)
        "99" -> MyApplication.instance.resources.getString(R.string.v2_cid_1753)
        else -> this
    }
}

/**
 * Works as the inverse of toAlarmString by comparing this against each localized label, so only
 * text in the current locale matches. Any unmatched text yields "0", including raw ids that
 * toAlarmString passed through, so a round trip turns those ids into the "any" alarm.
 */
fun String.toTriggerAlarmValue(): String {
    return when (this) {
        MyApplication.instance.resources.getString(R.string.v2_alarm_any) -> "0"
        MyApplication.instance.resources.getString(R.string.v2_alarm_burglar_entry) -> "4"
        MyApplication.instance.resources.getString(R.string.v2_cid_1130) -> "5"
        MyApplication.instance.resources.getString(R.string.v2_cid_1111) -> "6"
        MyApplication.instance.resources.getString(R.string.v2_cid_1100) -> "7"
        MyApplication.instance.resources.getString(R.string.v2_cid_1154) -> "8"
        MyApplication.instance.resources.getString(R.string.v2_cid_1122) -> "9"
        MyApplication.instance.resources.getString(R.string.v2_cid_1120) -> "10"
        MyApplication.instance.resources.getString(R.string.v2_cid_1101) -> "11"
        MyApplication.instance.resources.getString(R.string.v2_cid_1110) -> "12"
        MyApplication.instance.resources.getString(R.string.v2_cid_1162) -> "13"
        MyApplication.instance.resources.getString(R.string.v2_cid_1136) -> "14"
        MyApplication.instance.resources.getString(R.string.v2_alarm_emergency_quiet) -> "15"
        MyApplication.instance.resources.getString(R.string.v2_cid_1158) -> "16"
        MyApplication.instance.resources.getString(R.string.v2_cid_1159) -> "17"
        MyApplication.instance.resources.getString(R.string.v2_cid_1170) -> "23"
        MyApplication.instance.resources.getString(R.string.v2_cid_1171) -> "24"
        MyApplication.instance.resources.getString(R.string.v2_cid_1172) -> "25"
        MyApplication.instance.resources.getString(R.string.v2_cid_1151) -> "18"
        MyApplication.instance.resources.getString(R.string.v2_cid_1114) -> "19"
        MyApplication.instance.resources.getString(R.string.v2_cid_1760) -> "90"
        MyApplication.instance.resources.getString(R.string.v2_cid_1761) -> "91"
        MyApplication.instance.resources.getString(R.string.v2_cid_1762) -> "92"
        MyApplication.instance.resources.getString(R.string.v2_cid_1763) -> "93"
        MyApplication.instance.resources.getString(R.string.v2_cid_1753) -> "99"
        else -> "0"
    }
}

/**
 * Expects the localized area word, a space and a digit from 1 to 5. With area word W, "W 3" gives
 * 3, while any other text falls back to 1.
 */
fun String.toAreaValue(): Int {
    val areaString = MyApplication.instance.resources.getString(R.string.v2_area)
    return when (this) {
        "$areaString 1" -> 1
        "$areaString 2" -> 2
        "$areaString 3" -> 3
        "$areaString 4" -> 4
        "$areaString 5" -> 5
        else -> 1
    }
}

/**
 * Converts a 1-based area id to a 0-based position, so "3" gives 2. Anything outside "1" to "5"
 * gives 0, the same position as area 1.
 */
fun String.toAreaIndex(): Int {
    return when (this) {
        "1" -> 0
        "2" -> 1
        "3" -> 2
        "4" -> 3
        "5" -> 4
        else -> 0
    }
}

/**
 * Integer division truncates toward zero, so "237" gives 23 and "-15" gives -1. Any parse failure
 * is logged and returns null instead of throwing.
 */
fun String.toDisplayValue(): Int? {
    return try {
        this.toInt() / 10
    } catch (e: Exception) {
        LogUtils.e("climax.4secure", e.localizedMessage)
        null
    }
}

/**
 * Catches only NumberFormatException, which covers empty text, padded text and values outside the
 * Int range.
 */
fun String.tryParseInt(): Int? {
    return try {
        this.toInt()
    } catch (e: NumberFormatException) {
        LogUtils.e("[Extensions]", e.message.toString())
        null
    }
}


/**
 * Prepends "1000" to the value minus one, so "3" becomes "10002" and "10" becomes "10009". A
 * non-numeric input throws NumberFormatException.
 */
fun String.toFiveDigitSceneNumber(): String {
    return "1000" + "${(this.toInt() - 1)}"
}

/**
 * Prepends "2" without parsing, so "5" becomes "25".
 */
fun String.toTwoDigitSceneNumber(): String {
    return "2" + this
}

/**
 * Reads only the last character and adds one, so "10002" gives "3". This reverses
 * toFiveDigitSceneNumber for scenes 1 to 10. An empty string throws from substring, because
 * lastIndex is -1 there.
 */
fun String.toOneDigitSceneNumber(): String {
    val sceneNumber = this.substring(this.lastIndex)
    return "${(sceneNumber.toInt() + 1)}"
}

fun ArrayList<Device>.filterByArea(area: String): ArrayList<Device> {
   // Keeps the devices whose area matches exactly, in their original order, and returns them in a
   // new list.
   return this.filter { it.area == area } as ArrayList<Device>
}

fun ArrayList<Device>.toAreaZoneDescriptionList(): ArrayList<String> {
    // Builds one "type / name-or-zone" label per device, so each label's position matches that
    // device's index in the receiver.
    return this.map { UIHelper.getDeviceTypeString(it) + " / " + UIHelper.getDeviceNameOrZone(it) } as ArrayList<String>
}

fun ArrayList<Device>.findDeviceIndex(area: String, zone: String): Int {
    // Returns the index of the first device that matches both area and zone. When nothing matches
    // the result is 0, which cannot be told apart from a match on the first device.
    return this.find { it.area == area && it.zone == zone }?.let { this.indexOf(it) } ?: 0
}

fun ArrayList<Group>.toGroupNameList(): ArrayList<String> {
    return this.map { it.mName } as ArrayList<String>
}

fun ArrayList<Group>.findGroupIndex(group_id: String): Int {
    // Returns 0 when no group id matches or the list is empty, the same result as a match on the
    // first group.
    return this.find { it.mId == group_id }?.let { this.indexOf(it) } ?: 0
}

fun String.toGroupIndex(): Int {
    // Maps a device kind to a fixed position, and unknown kinds fall back to 0, the same position
    // as "switch".
    return when(this) {
        "switch" -> 0
        "dimmer" -> 1
        "hue" -> 2
        "shutter" -> 3
        "radiator" -> 4
        "thermostat" -> 5
        else -> 0
    }
}

fun Array<String>.findSceneButtonPressed(sceneIndex: String): String {
    // Treats sceneIndex as 1-based, so "2" returns the second entry. An index outside 1 to size
    // leaves the filtered list empty, and the [0] lookup then throws.
    return filterIndexed { index, _ -> index == sceneIndex.toInt() - 1}[0]
}

fun String.toCheckEnable(): Boolean {
    return when (this) {
        "0" -> false
        "1" -> true
        else -> false
    }
}

fun View.waitForLayout(f: () -> Unit) {
    // Runs f once, after the next layout pass, when the view has its measured size. The listener
    // removes itself first so that later layout passes do not call f again.
    viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            f()
        }
    })
}

fun EditText.maxLength(maximum: Int) {
    // Replaces all existing input filters with a single length filter instead of adding one to
    // them.
    filters =  arrayOf<InputFilter>(InputFilter.LengthFilter(maximum))
}

fun String.isZWDevice(): Boolean {
    // The prefix check is case-sensitive, so "zw01" does not match.
    return this.startsWith("ZW")
}

fun ViewGroup.unSelectedAllChild() {
    // Clears only direct children, so nested descendants keep their selected state.
    for (i in 0 until childCount) {
        val childView = getChildAt(i)
        childView.isSelected = false
    }
}

fun Device.isShowFaultBackground(): Boolean {
    // A bypassed device never gets the fault background. Otherwise the background is shown only
    // when the current flavor does not use a bypass color.
    return if (!this.isBypassed) {
        !FlavorFactory.getFlavorInstance().isShowByPassColor
    } else {
        false
    }
}
