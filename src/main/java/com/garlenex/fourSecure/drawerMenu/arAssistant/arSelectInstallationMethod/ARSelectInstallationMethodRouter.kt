/*
 * Opens the instruction screen for the chosen device data and installation method by swapping it
 * into the hosting activity with an animation.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectInstallationMethod

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.arAssistant.arInstruction.ARInstructionFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARInstallationMethod

class ARSelectInstallationMethodRouter(
    override var view: ARSelectInstallationMethodContract.View?
) : ARSelectInstallationMethodContract.Router {
    override fun navigateToARInstructionView(
        selectedARDeviceData: ARDeviceData,
        selectedARInstallationMethod: ARInstallationMethod
    ) {
        // The view is expected to be a fragment hosted by a SingleFragmentActivity; otherwise the
        // non-null cast on the next line throws, since a null or other activity fails it.
        val fragment = (view as? Fragment)
        val arInstructionFragment = ARInstructionFragment.newInstance(
            selectedARDeviceData = selectedARDeviceData,
            selectedARInstallationMethod = selectedARInstallationMethod
        )
        UIHelper.replaceFragmentWithAnimationNext((fragment?.activity) as SingleFragmentActivity, arInstructionFragment, ARInstructionFragment.TAG)
    }
}
