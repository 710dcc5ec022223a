/*
 * Confirms abandoning rule edits. For a rule with an empty name, it closes the activity.
 * Otherwise, it asks RulesCenter to refresh the data for the fragment when a listener is set, and
 * does nothing when no listener is set.
 */
package com.garlenex.fourSecure.haTab.rule

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.RulesCenter

internal class RuleCancelClickListener(private val fragment: RuleDetailFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialog: AlertDialog
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)
        builder.setPositiveButton(R.string.v2_yes) { _, _ ->
            if (fragment.mRule.mName == "")
                fragment.finishCurrentActivity()
            else if (fragment.mRulesCenterListener != null)
                RulesCenter.getInstace().requestDataUpdate(null, fragment, fragment.mRulesCenterListener!!, true)
        }
        dialog = builder.create()
        // The dialog is stored in the fragment's mDialogs, like the other dialogs in this package.
        fragment.mDialogs.add(dialog)
        dialog.show()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }

}
