/*
 * Click listener for one panel that records its MAC as the adapter's selected panel and then opens
 * the options dialog for it.
 */
package com.garlenex.fourSecure.login

import android.view.View

internal class PanelOptionsClickListener(adapter: PanelSelectionFragment.PanelListAdapter,
                                         panelInfo: PanelSelectionFragment.PanelInfo) : View.OnClickListener {

    private val panelInfo: PanelSelectionFragment.PanelInfo
    private val adapter: PanelSelectionFragment.PanelListAdapter

    init {
        this.adapter = adapter
        this.panelInfo = panelInfo
    }

    override fun onClick(v: View) {
        // Stored first, so the selection is already in place when the options dialog is shown.
        adapter.mSelectedPanelMac = panelInfo.mac
        adapter.showPanelOptionsDialog(panelInfo)
    }
}
