/*
 * Builds and shows platform AlertDialogs through one shared builder. Both public methods create
 * the dialog, show it, then turn off all-caps on its buttons. A button press dismisses the dialog
 * and runs the matching callback. The exception dialog also logs out first when the session token
 * is invalid.
 */
package com.garlenex.fourSecure.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.service.NetworkException
import com.garlenex.fourSecure.utils.extensions.localizedMessage

object DialogUtil {
    fun showSimpleDialog(
        context: Context,
        message: String,
        title: String? = null,
        positiveString: String? = null,
        negativeString: String? = null,
        confirmCallback: (() -> Unit)? = null,
        cancelCallback: (() -> Unit)? = null,
        isCancelable: Boolean? = false
    ): AlertDialog {
        val dialog = createBuilder(
            context = context,
            message = message,
            title = title,
            positiveString = positiveString,
            negativeString = negativeString,
            confirmCallback = confirmCallback,
            cancelCallback = cancelCallback,
        ).create().apply {
            // A null isCancelable is treated the same as false, so the back key dismisses the
            // dialog only when true is passed explicitly.
            setCancelable(isCancelable ?: false)
            setCanceledOnTouchOutside(false)
            show()
        }
        // This runs after show() because the dialog's buttons are only created once it is shown.
        // The safe call skips a button whose label was never given.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isAllCaps = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.isAllCaps = false
        return dialog
    }

    fun showExceptionDialog(
        activity: Activity,
        exception: NetworkException,
        confirmCallback: (() -> Unit)? = null
    ): AlertDialog {
        val message = exception.localizedMessage()

        val dialog = createBuilder(
            context = activity,
            message = message,
            positiveString = activity.getString(R.string.v2_ok),
            confirmCallback = {
                if (exception is NetworkException.TokenInvalid) {
                    // Logout is started before the caller's callback runs, so that callback runs
                    // while the logout request is still in progress.
                    Util.logout(activity)
                }
                confirmCallback?.invoke()
            }
        ).create().apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isAllCaps = false
        return dialog
    }

    private fun createBuilder(
        context: Context,
        message: String,
        title: String? = null,
        positiveString: String? = null,
        negativeString: String? = null,
        confirmCallback: (() -> Unit)? = null,
        cancelCallback: (() -> Unit)? = null,
    ) = AlertDialog.Builder(context).apply {
        title?.let {
            setTitle(it)
        }

        setMessage(message)

        // One listener serves both buttons, and the which-argument picks the callback. The dialog
        // is dismissed before either callback runs.
        val listener = DialogInterface.OnClickListener { di, p1 ->
            di?.dismiss()
            when (p1) {
                DialogInterface.BUTTON_POSITIVE -> confirmCallback?.invoke()
                DialogInterface.BUTTON_NEGATIVE -> cancelCallback?.invoke()
            }
        }

        // A button is only added when its label is non-null. With neither label set, the dialog
        // has no buttons at all.
        positiveString?.let { setPositiveButton(it, listener) }
        negativeString?.let { setNegativeButton(it, listener) }
    }
}
