/*
 * Opens the condition editor. newIntent packs a ParsedRuleCondition as a Serializable extra, and
 * the activity hosts EditConditionFragment under a titled toolbar.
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

class EditConditionActivity : SingleFragmentActivity() {
    companion object {
        fun newIntent(packageContext: Context, ruleCondition: ParsedRuleCondition) : Intent {
            val intent = Intent(packageContext, EditConditionActivity::class.java)
            // Uses the key defined in EditTriggerActivity, so both editors store the condition
            // under the same name.
            intent.putExtra(EditTriggerActivity.RULE_CONDITION_EXTRA, ruleCondition as Serializable)
            return intent
        }
    }

    /**
     * No arguments are passed to the fragment; the condition is carried only in this activity's
     * intent extra.
     */
    override fun createFragment(): Fragment = EditConditionFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.v2_ha_rule_condition)
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }
}
