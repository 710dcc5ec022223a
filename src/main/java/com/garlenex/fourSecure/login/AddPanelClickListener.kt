/*
 * Handles a tap on the add-panel control by checking two counts against the fragment's maximum
 * panel count in turn: first the global master panel count, then the fragment's subscribed count.
 * Either limit shows a hint dialog; otherwise panel registration opens from the panel selection
 * entry.
 */
package com.garlenex.fourSecure.login

import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.register.RegisterUserActivity

internal class AddPanelClickListener(adapter: PanelSelectionFragment.PanelListAdapter) : View.OnClickListener {

    private val adapter: PanelSelectionFragment.PanelListAdapter

    init {
        this.adapter = adapter
    }

    override fun onClick(v: View) {
        // check max allow panels
        if (GlobalInfo.sMasterPanelCount >= adapter.fragment.mMaxPanelsAllowed) {
            val hintText = adapter.fragment.getString(R.string.v2_mg_max_limit_reached)
            adapter.showAddHintDialog(hintText)
        } else {
            // Reached only when the master count is below the maximum; for example, with a maximum
            // of 4, a master count of 2 and 4 subscribed, this branch shows the subscription hint.
            if (adapter.fragment.mSubscribedCount >= adapter.fragment.mMaxPanelsAllowed) {
                val hintText = adapter.fragment.getString(R.string.v2_mg_iap_no_subscription_available)
                adapter.showAddHintDialog(hintText)
            } else {
                adapter.fragment.startNewActivity(
                    false,
                    RegisterUserActivity.newIntent(
                        adapter.fragment.context,
                        RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION,
                        RegisterUserActivity.RegisterType.PANEL
                    )
                )
            }
        }
    }
}
