/*
 * Hosts a RuleDetailFragment for one Rule, which is passed in as a serializable Intent extra built
 * by newIntent. createFragment reads the extra into mRule. onCreate then uses mRule to choose the
 * toolbar title.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Rule

class RuleDetailActivity : SingleFragmentActivity() {

    private lateinit var mRule: Rule

    override fun createFragment(): Fragment {
        // The extra must be present and be a Rule, or this cast throws.
        mRule = intent.getSerializableExtra(RULE_DETAIL_EXTRA) as Rule

        return RuleDetailFragment.newInstance(mRule)
    }

    companion object {

        /**
         * This is the key shared by newIntent and createFragment.
         */
        val RULE_DETAIL_EXTRA = "extraRule"

        fun newIntent(packageContext: Context, rule: Rule): Intent {
            val intent = Intent(packageContext, RuleDetailActivity::class.java)
            intent.putExtra(RULE_DETAIL_EXTRA, rule)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)  //必須要呼叫，表示使用父類别的onCreate
        // mRule is lateinit, so super.onCreate must already have led to createFragment. Otherwise
        // reading mName throws.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // An empty name shows the "add rule" title, and any other name shows the details title.
        if (mRule.mName == "")
            toolbar.title = getString(R.string.v2_ha_rule_add)
        else
            toolbar.title = getString(R.string.v2_details)
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }
}
