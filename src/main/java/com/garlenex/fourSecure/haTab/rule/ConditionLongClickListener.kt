/*
 * Deletes one rule condition after the user confirms a long-press dialog, then rebuilds the rule's
 * condition strings and refreshes the screen. The pressed view's position in conditionViews plus
 * one picks the entry in mParsedConditions, because entry 0 never has a view. The dialog is stored
 * in the fragment's mDialogs.
 */
package com.garlenex.fourSecure.haTab.rule

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R

internal class ConditionLongClickListener(val fragment: RuleDetailFragment, private val conditionViews: ArrayList<View>) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(R.string.v2_yes) { _, _ ->
            val idx = conditionViews.indexOf(v) + 1
            // Deletion happens only in editing mode and only when idx is inside the list.
            if (!fragment.mIsEditing || fragment.mRule.mParsedConditions.size <= idx)
                return@setPositiveButton
            fragment.mRule.mParsedConditions.removeAt(idx)

            fragment.mRule.mConditionString = ""
            // Joins conditions from index 1 onward with "&&". For example, [c0, a, b] gives
            // "a&&b", and a list with only c0 gives an empty string.
            for ((i, condition) in fragment.mRule.mParsedConditions.withIndex()) {
                if (0 == i)
                    continue
                if (i == fragment.mRule.mParsedConditions.size - 1)
                    fragment.mRule.mConditionString += condition.mRawString
                else
                    fragment.mRule.mConditionString += condition.mRawString + "&&"
            }
            // Both derived strings must be rebuilt before parseRule and updateAllUI read them.
            fragment.mRule.mConditionRawString = fragment.mRule.generateConditionRawString()
            fragment.parseRule(fragment.mRule)
            fragment.updateAllUI()
        }

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        fragment.mDialogs.add(dialog)
        dialog.show()
        return true
    }
}
