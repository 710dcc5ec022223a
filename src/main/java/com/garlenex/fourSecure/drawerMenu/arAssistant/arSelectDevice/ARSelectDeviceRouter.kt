package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectDevice

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectInstallationMethod.ARSelectInstallationMethodFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.ar.ARDeviceData

class ARSelectDeviceRouter(override var view: ARSelectDeviceContract.View?): ARSelectDeviceContract.Router {

    override fun navigateToARSelectInstallationMethodView(selectedARDeviceData: ARDeviceData) {
        val fragment = view as? Fragment
        val nextFragment = ARSelectInstallationMethodFragment.newInstance(
            selectedARDeviceData = selectedARDeviceData
        )
        val activity: FragmentActivity? = fragment?.activity
        // The view must be a Fragment in a SingleFragmentActivity; otherwise the hard cast throws.
        UIHelper.replaceFragmentWithAnimationNext(
            activity as SingleFragmentActivity, nextFragment, ARSelectInstallationMethodFragment.TAG)
    }
}
