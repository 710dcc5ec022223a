/*
 * A callback that, when invoked, shows the adapter's delete confirmation dialog for its stored
 * panel.
 */
package com.garlenex.fourSecure.login

internal class ConfirmSubscriptionAction(private val adapter: PanelSelectionFragment.PanelListAdapter,
                                         private val panelInfo: PanelSelectionFragment.PanelInfo) : () -> Unit {
    override fun invoke() {
        adapter.showDeleteConfirmDialog(panelInfo)
    }
}
