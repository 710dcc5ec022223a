/*
 * Builds and immediately shows modal dialogs, three of them from the shared dialog_warning_message
 * layout and one from a stock AlertDialog with string resources. Each layout-based function
 * inflates the view, fills the title and message views, and wires the OK button to dismiss.
 * Touching outside never closes any of these dialogs. The back key closes them, except in the
 * callback variant, where it stays blocked unless isCancelable is passed.
 */
package com.garlenex.fourSecure.helpers

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlenex.fourSecure.R

object DialogUtils {
    /**
     * Shows both title and message and tints the message with faultColor. The OK button only
     * dismisses, so the caller gets no signal when the user closes it.
     */
    fun showFaultsDialog(context: Context, title: String, message: String) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        // The view is inflated with no parent; builder.setView attaches it to the dialog
        // afterwards.
        val dialogView: View = inflater.inflate(R.layout.dialog_warning_message, null)
        builder.setView(dialogView)
        val commonOK = dialogView.findViewById<Button>(R.id.ok_button)
        val titleTextView = dialogView.findViewById<TextView>(R.id.title)
        val messageTextView = dialogView.findViewById<TextView>(R.id.text2)
        titleTextView.text = title
        messageTextView.text = message
        messageTextView.setTextColor(ContextCompat.getColor(context, R.color.faultColor))
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        commonOK.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Message-only variant: the title and its separator are set GONE, so only the message and OK
     * button remain.
     */
    fun showCommonDialog(context: Context, message: String) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        builder.setView(dialogView)
        val commonOK = dialogView.findViewById<Button>(R.id.ok_button)
        val titleTextView = dialogView.findViewById<TextView>(R.id.title)
        val separatorTitle = dialogView.findViewById<View>(R.id.separator_title)
        val messageTextView = dialogView.findViewById<TextView>(R.id.text2)
        titleTextView.visibility = View.GONE
        separatorTitle.visibility = View.GONE
        messageTextView.text = message
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        commonOK.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * @param title               title for the dialog
     * @param positiveButtonText  text in positive button
     * @param negativeButtonText  text in negative button
     * @param message             message string for the dialog content.
     * @param positiveCallback    confirm callback
     * @param cancelCallback      cancel callback
     * @param isCancelable        dialog cancelable ( if this field setted,
     * it can override the default setting logic)
     */
    fun showCommonDialog(
        context: Context, title: String? = null, positiveButtonText: String? = null,
        negativeButtonText: String? = null, message: String,
        positiveCallback: (() -> Unit)? = null,
        cancelCallback: (() -> Unit)? = null, isCancelable: Boolean? = null
    ): AlertDialog {
        // Unlike the overloads above, this returns the shown dialog, so the caller can keep it and
        // dismiss it from code.
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        builder.setView(dialogView)
        val positiveButton: Button = dialogView.findViewById<Button>(R.id.ok_button)
        // With a null positiveButtonText the button keeps its layout text.
        if (positiveButtonText != null) {
            positiveButton.text = positiveButtonText
        }
        val negativeButton: Button = dialogView.findViewById<Button>(R.id.cancel_button)
        // The cancel button and its divider are made visible only when negativeButtonText is given.
        if (negativeButtonText != null) {
            negativeButton.text = negativeButtonText
            negativeButton.visibility = View.VISIBLE
            val dividerCancel = dialogView.findViewById<View>(R.id.separator_cancel)
            dividerCancel.visibility = View.VISIBLE
        }
        val titleTextView = dialogView.findViewById<TextView>(R.id.title)
        val separatorTitle = dialogView.findViewById<View>(R.id.separator_title)
        // Hidden first so that a null title leaves both views GONE whatever the layout declares;
        // the let block below shows them again only for a non-null title.
        titleTextView.visibility = View.GONE
        separatorTitle.visibility = View.GONE
        title?.let {
            titleTextView.text = it
            titleTextView.visibility = View.VISIBLE
            separatorTitle.visibility = View.VISIBLE
        }
        val messageTextView = dialogView.findViewById<TextView>(R.id.text2)
        messageTextView.text = message
        val dialog = builder.create()
        // The default is not cancelable, and isCancelable overrides only this flag, not the
        // outside-touch one. For example, with isCancelable = true the back key closes the dialog
        // without calling cancelCallback, since only the button listener invokes it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        isCancelable?.let {
            dialog.setCancelable(it)
        }
        // The callback runs before dismiss, so it executes while the dialog is still showing.
        positiveButton.setOnClickListener {
            positiveCallback?.invoke()
            dialog.dismiss()
        }
        // The listener is attached even when negativeButtonText is null and the button stays
        // hidden.
        negativeButton.setOnClickListener {
            cancelCallback?.invoke()
            dialog.dismiss()
        }
        dialog.show()
        return dialog
    }

    /**
     * confirmCallback: 确认回调方法
     */
    fun showConfirmDeleteDialog(context: Context, confirmCallback: () -> Unit) {
        // Uses the builder's own message and buttons instead of the custom layout, so the text
        // comes only from string resources.
        val builder = AlertDialog.Builder(context)
        builder.apply {
            setMessage(R.string.v2_mg_confirm_delete)
            // Dismisses first and then runs confirmCallback. The negative button only dismisses.
            setPositiveButton(R.string.v2_ok) { dlg, which ->
                dlg.dismiss()
                confirmCallback.invoke()
            }
            setNegativeButton(R.string.v2_cancel) { dlg, which ->
                dlg.dismiss()
            }
        }
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
