/*
 * Moves from the instruction screen to the device installation screen, passing the same device
 * data and installation method to a new installation fragment that replaces the current one with a
 * forward animation.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arInstruction

import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation.ARDeviceInstallationFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARInstallationMethod

class ARInstructionRouter(override var view: ARInstructionContract.View?) : ARInstructionContract.Router {

	override fun navigateToARDeviceInstallationView(selectedARDeviceData: ARDeviceData, selectedARInstallationMethod: ARInstallationMethod) {
		val fragment = view as? Fragment
		val fragmentToAdd = ARDeviceInstallationFragment.newInstance(selectedARDeviceData, selectedARInstallationMethod)
		// The view must be a fragment attached to a SingleFragmentActivity. If it is not, is
		// detached or is null, the cast throws instead of navigating.
		UIHelper.replaceFragmentWithAnimationNext(fragment?.activity as SingleFragmentActivity, fragmentToAdd, ARDeviceInstallationFragment.TAG)
	}

}
