/*
 * Opens the trigger editor the same way as the condition editor. It hosts EditTriggerFragment and
 * passes the ParsedRuleCondition in the intent.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import java.io.Serializable

class EditTriggerActivity : SingleFragmentActivity() {
    companion object {
        /**
         * Shared key: EditConditionActivity also stores its condition under it, so renaming it
         * changes both screens.
         */
        val RULE_CONDITION_EXTRA = "ruleConditionExtra"

        fun newIntent(packageContext: Context, ruleCondition: ParsedRuleCondition) : Intent {
            val intent = Intent(packageContext, EditTriggerActivity::class.java)
            intent.putExtra(RULE_CONDITION_EXTRA, ruleCondition as Serializable)
            return intent
        }
    }

    /**
     * As in EditConditionActivity, the fragment takes no arguments and the condition stays in the
     * intent extra.
     */
    override fun createFragment(): Fragment = EditTriggerFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.v2_ha_rule_trigger)
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }
}
