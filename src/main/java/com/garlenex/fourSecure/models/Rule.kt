package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.haTab.rule.ParsedRuleCondition
import java.io.Serializable

/**
 * One HA rule (HA_RULES: no, name, cond, action). The server keeps the enable flag, the trigger and
 * the conditions in one "cond" string, "<1|0>&&<trigger>[&&<conditions>]"; RuleDetailFragment.parseRule
 * splits it into mParsedConditions (entry 0 = trigger). mEmptyRule marks a rule being created.
 */
class Rule(var mEmptyRule: Boolean = false) : Serializable {
    var mNo: String = ""
    var mName: String = ""
    var mEnable: Boolean = true
    var mTriggerString: String = ""
    var mConditionString: String = ""
    var mConditionRawString: String = ""
    var mActionRawString: String = ""
    var mParsedConditions: ArrayList<ParsedRuleCondition> = ArrayList()

    /** The "cond" string sent to the server: enable flag, trigger, then the conditions if any. */
    fun generateConditionRawString(): String {
        var raw = (if (mEnable) "1" else "0") + "&&" + mTriggerString
        if (mConditionString.isNotEmpty()) {
            raw += "&&" + mConditionString
        }
        return raw
    }
}
