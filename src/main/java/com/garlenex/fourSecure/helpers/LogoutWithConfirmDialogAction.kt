package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.SingleFragmentActivity
import kotlin.jvm.functions.Function0

/**
 * Logs out after the user confirms, unless the activity is already finishing.
 */
internal class LogoutWithConfirmDialogAction(private var activity: SingleFragmentActivity, private var toastMessage: String) : Function0<Unit> {

    override fun invoke() {
        logoutIfNotFinishing()
    }

    fun logoutIfNotFinishing() {
        // Skipped when the activity is already finishing, so a late confirmation does nothing.
        if (!activity.isFinishing)
            UIHelper.logout(activity, toastMessage)
    }
}
