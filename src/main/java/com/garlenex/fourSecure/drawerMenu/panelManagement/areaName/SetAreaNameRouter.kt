/*
 * Closes the scene by finishing the activity that hosts the view fragment; nothing happens if the
 * view is null, is not a Fragment, or has no activity.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement.areaName

import androidx.fragment.app.Fragment

/**
 * Set area name router
 *
 *
 * @property[view] [SetAreaNameContract.View]
 */
class SetAreaNameRouter(override var view: SetAreaNameContract.View?): SetAreaNameContract.Router {

    override fun finish() {

        (view as? Fragment)?.activity?.finish()
    }
}
