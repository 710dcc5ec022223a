/*
 * Handles a successful rule-post response. If the server's reply passes CommandFragment's check,
 * and the detail fragment has a RulesCenter listener, it asks RulesCenter to refresh its data for
 * that fragment.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.RulesCenter
import org.json.JSONObject

internal class DoPostRuleResponseListener(private val showProgressDialog: Boolean, fragment: CommandFragment, showDialog: Boolean, val ruleDetailFragment: RuleDetailFragment, private val ruleNo: String, private val command: String)
    : VolleyResponseListener(fragment, showDialog) {

    override fun onResponseExecute(jObj: JSONObject, fragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(jObj)) {
            // When there is no listener, no refresh is requested, and the check's toast is the
            // only effect.
            if (ruleDetailFragment.mRulesCenterListener != null)
                RulesCenter.getInstace().requestDataUpdate(null, ruleDetailFragment, ruleDetailFragment.mRulesCenterListener!!, true)
        }

    }
}
