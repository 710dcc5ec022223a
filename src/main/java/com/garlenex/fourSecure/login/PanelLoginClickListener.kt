/*
 * Click listener bound to one panel that starts login for that panel through the adapter's
 * fragment.
 */
package com.garlenex.fourSecure.login

import android.view.View

internal class PanelLoginClickListener(adapter: PanelSelectionFragment.PanelListAdapter,
                                       panelInfo: PanelSelectionFragment.PanelInfo) : View.OnClickListener {

    /**
     * Fixed at construction, so this listener always logs in to the same panel.
     */
    private val panelInfo: PanelSelectionFragment.PanelInfo
    private val adapter: PanelSelectionFragment.PanelListAdapter

    init {
        this.adapter = adapter
        this.panelInfo = panelInfo
    }

    override fun onClick(v: View) {
        adapter.fragment.doLogin(panelInfo)
    }
}
