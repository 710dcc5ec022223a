/*
 * Routes the entry picked in a panel's more-options dialog to the matching action on the panel
 * list adapter. The dialog is dismissed first. The tapped label is then compared with localized
 * resource strings to choose set favorite, reset favorite, change image, rename or delete. When
 * the flavor enables in-app purchase and the panel is subscribed, delete first opens a
 * subscription confirmation.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.login.PanelSelectionFragment.PanelInfo
import com.garlenex.fourSecure.login.PanelSelectionFragment.PanelListAdapter

/**
 * DialogInterface.OnClickListener for more options of the panel list
 */
internal class PanelOptionClickListener
/**
 * Constructor
 *
 * @param adapter   [PanelListAdapter]
 * @param panelInfo [PanelInfo]
 * @param options   [ArrayList] of options to be shown
 */
(private val adapter: PanelListAdapter,
 private val panelInfo: PanelInfo,
 private val options: ArrayList<*>) : DialogInterface.OnClickListener {

    /**
     * Clicking implementation
     *
     * @param di    DialogInterface
     * @param which index of the clicked item
     */
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
        // `which` indexes `options`, so the list must be in the same order as the items shown; a
        // label that matches no branch below does nothing.
        val selectedMethod = options[which] as String
        // Matching is done on localized text, so `options` must be built from these same resource
        // strings.
        if (selectedMethod == adapter.panelSelectionFragment.getString(R.string.v2_samp_set_favorite)) {
            adapter.doPostPanelsFavorite(panelInfo.mac, true)
        } else if (selectedMethod == adapter.panelSelectionFragment.getString(R.string.v2_samp_reset_favorite)) {
            adapter.doPostPanelsFavorite(panelInfo.mac, false)
        } else if (selectedMethod == adapter.panelSelectionFragment.getString(R.string.v2_setting_change_image)) {
            adapter.showChangeImageOptionsDialog()
        } else if (selectedMethod == adapter.panelSelectionFragment.getString(R.string.v2_rename)) {
            adapter.showEditPanelNameDialog(panelInfo)
        } else if (selectedMethod == adapter.panelSelectionFragment.getString(R.string.v2_delete)) {
            val flavor = FlavorFactory.getFlavorInstance()
            if (flavor.isEnableInAppPurchase) {
                // Subscription is a string compare with "1"; any other value, including the empty
                // default from parsing, goes straight to the delete confirmation.
                if (panelInfo.isSubscribed == "1") {
                    adapter.showConfirmSubscriptionDialog(panelInfo)
                } else {
                    adapter.showDeleteConfirmDialog(panelInfo)
                }
            } else {
                adapter.showDeleteConfirmDialog(panelInfo)
            }
        }
    }
}
