/*
 * Sets this flavor's feature answers over FlavorBase, covering toolbar, tab, login, notification
 * and account options. It also supplies the mode-change screen and the mode labels. Most answers
 * are constants, and only isSupportMultiHome depends on runtime state.
 */
package com.garlenex.fourSecure.flavor

import android.content.Context

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.homeTab.ElkronModeChangeFragment
import com.garlenex.fourSecure.homeTab.ModeChangeFragment

class FlavorMyZenoFlavor : FlavorBase() {
    override fun isShowToolbarTitle(): Boolean {
        return false
    }

    override fun isShowToolbarSubLogo(): Boolean {
        return true
    }

    override fun isShowNewUser(): Boolean {
        return true
    }

    override fun isShowTabText(): Boolean {
        return true
    }

    override fun isShowConfirmEmail(): Boolean {
        return true
    }

    override fun isShowByPassColor(): Boolean {
        return true
    }

    override fun isShowQRcodeSetup(): Boolean {
        return false
    }

    override fun isReplaceIPtoDomain(): Boolean {
        return true
    }

    /**
     * Returns 600000, the product of 10, 60 and 1000.
     */
    override fun disconnetTimeOut(): Int {
        return (10 * 60 * 1000)// long disconnetTimeOut time
    }

    /**
     * Reads GlobalInfo on every call, so it returns false whenever sXML_Version is 3.
     */
    override fun isSupportMultiHome(): Boolean {
        return GlobalInfo.sXML_Version != 3
    }

    override fun isShowAllModeChangeText(): Boolean {

        return true
    }

    override fun isReplacePasscodeToMasterCode(): Boolean {
        return false
    }

    /**
     * Each call returns a new ElkronModeChangeFragment.
     */
    override fun getModeChangeFragment(): ModeChangeFragment {
        return ElkronModeChangeFragment.newInstance()
    }

    /**
     * Maps a mode code to its label. For example, "24" gives the home_c string, and "23", "25" and
     * "26" share the same home label. Any code not listed leaves the result empty.
     */
    override fun toModeString(context: Context, mode: String): String {

        var strMode = ""

        when (mode) {
            "0" -> strMode = context.getString(R.string.v2_security_mode_disarm)
            "1" -> strMode = context.getString(R.string.v2_security_mode_away)
            "21" -> strMode = context.getString(R.string.v2_security_mode_home_a)
            "22" -> strMode = context.getString(R.string.v2_security_mode_home_b)
            "23" -> strMode = context.getString(R.string.v2_security_mode_home)
            "24" -> strMode = context.getString(R.string.v2_security_mode_home_c)
            "25" -> strMode = context.getString(R.string.v2_security_mode_home)
            "26" -> strMode = context.getString(R.string.v2_security_mode_home)
        }

        return strMode

    }

    override fun isSupportAlarmsOrFailsForNotifications(): Boolean {

        return true
    }

    override fun isHideAccountList(): Boolean {
        return true
    }

    override fun isEnableUserAccountLimit(): Boolean {
        return true
    }


}
