/*
 * Caches the HA rules as raw strings and refreshes them over REST. requestDataUpdate sends
 * HA_RULES through the caller's CommandFragment. HARulesResponseListener parses the reply into the
 * current singleton and reports success or failure to a weakly held callback, while
 * HARulesErrorListener only reports failure. invalidateInstance empties the list and drops the
 * singleton, so the next getInstace builds a new one.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton cache of the panel's HA rules, filled from HA_RULES (data[]: no, name, cond, action).
 * The enable flag is the first field of "cond" ("1&&..." enabled, "0&&..." disabled).
 */
class RulesCenter private constructor() : DataCenter.DataService {
    private val _rules = ArrayList<Rule>()

    /** The live backing list, not a copy. */
    @get:Synchronized
    val rules: ArrayList<Rule> get() = _rules

    @Synchronized
    override fun invalidateInstance() {
        // Clearing first empties the list for anyone still holding rules from this instance, not
        // only for future callers.
        rules.clear()
        sRulesCenter = null
    }

    @Synchronized
    private fun updateRulesFromJSONResponse(jsonObject: JSONObject): Boolean {
        val dataArray: JSONArray
        try {
            dataArray = jsonObject.getJSONArray("data")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }
        // Rules are built in a separate list so a bad entry leaves the cached rules unchanged: the
        // whole update is all or nothing.
        val parsed = ArrayList<Rule>()
        for (ii in 0 until dataArray.length()) {
            try {
                // An entry that is not an object, or that lacks any of no, name, cond or action,
                // aborts the update with false.
                val jsonRule = dataArray.getJSONObject(ii)
                val rule = Rule()
                rule.mNo = jsonRule.getString("no")
                rule.mName = jsonRule.getString("name")
                rule.mConditionRawString = jsonRule.getString("cond")
                rule.mActionRawString = jsonRule.getString("action")
                // Only a "0&&" prefix disables a rule. "0&&t&&c" gives false, while "1&&t", an
                // empty cond or any other text gives true. Trigger and conditions are not split
                // here.
                rule.mEnable = !rule.mConditionRawString.startsWith("0&&")
                parsed.add(rule)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                return false
            }
        }
        rules.clear()
        rules.addAll(parsed)
        LogUtils.d("climax.4secure", "[RulesCenter][updateRulesFromJSONResponse] ${rules.size} rules")
        return true
    }

    companion object {
        private var sRulesCenter: RulesCenter? = null

        @Synchronized
        fun getInstace(): RulesCenter {
            if (sRulesCenter == null) {
                sRulesCenter = RulesCenter()
            }
            return sRulesCenter as RulesCenter
        }
    }

    /**
     * The callback is held weakly. A null params is sent as an empty object, and
     * showProgressWaitingDialog goes to both listeners and the command.
     */
    override fun requestDataUpdate(params: JSONObject?, fragment: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showProgressWaitingDialog: Boolean) {
        val weakListener = WeakReference(listener)
        fragment.sendRESTCommand(HomePortalCommands.HA_RULES,
                GlobalInfo.sToken,
                params ?: JSONObject(),
                HARulesResponseListener(fragment, showProgressWaitingDialog, weakListener),
                HARulesErrorListener(fragment, showProgressWaitingDialog, weakListener, HomePortalCommands.HA_RULES), showProgressWaitingDialog, null)
    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
    }

    private class HARulesResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val listener = mListenerWeakReference.get()
            // Unlike the room and group centers, a reply failing the server check also reports
            // failure.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // Resolved at reply time, so after invalidateInstance the rules go into a freshly
                // created instance.
                if (getInstace().updateRulesFromJSONResponse(responseJsonObject)) {
                    listener?.onDataUpdatedSuccessful()
                } else {
                    listener?.onDataUpdatedFailed()
                }
            } else {
                listener?.onDataUpdatedFailed()
            }
        }
    }

    private class HARulesErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName: String) : VolleyErrorListener(outerclass, showProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // The cached rules stay as they were.
            mListenerWeakReference.get()?.onDataUpdatedFailed()
        }
    }
}
