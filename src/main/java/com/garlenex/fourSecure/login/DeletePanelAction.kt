/*
 * A callback that, when invoked, makes the adapter delete its stored panel through
 * doDeletePanelsPanels.
 */
package com.garlenex.fourSecure.login

internal class DeletePanelAction(private val adapter: PanelSelectionFragment.PanelListAdapter,
                                 private val panelInfo: PanelSelectionFragment.PanelInfo) : () -> Unit {
    override fun invoke() {
        adapter.doDeletePanelsPanels(panelInfo)
    }
}
