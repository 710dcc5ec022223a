/*
 * Closes the screen by finishing the view's host activity, when the view is an attached Fragment;
 * otherwise it does nothing.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import androidx.fragment.app.Fragment

class ARDeviceInstallationRouter(override var view: ARDeviceInstallationContract.View?) :
        ARDeviceInstallationContract.Router {

    override fun finish() {
        (view as? Fragment)?.activity?.finish()
    }
}
