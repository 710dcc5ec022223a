/*
 * Keeps the full list of installation methods and the device data chosen earlier. It gives the
 * list to the view when the view's layout is created. It turns a tapped position into a navigation
 * request to the router.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectInstallationMethod

import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARInstallationMethod

import java.util.ArrayList

class ARSelectInstallationMethodPresenter(
    override var view: ARSelectInstallationMethodContract.View?,
    override var interactor: ARSelectInstallationMethodContract.Interactor?,
    override var router: ARSelectInstallationMethodContract.Router?,
    override val selectedARDeviceData: ARDeviceData
) : ARSelectInstallationMethodContract.Presenter, ARSelectInstallationMethodContract.InteractorOutput {

    private var mARInstallationMethodList: ArrayList<ARInstallationMethod>

    init {
        // The view gets this same list, so positions it reports index this list directly.
        mARInstallationMethodList = ARInstallationMethod.allCases
    }

    override fun onCreate() {
        interactor?.output = this
    }

    /**
     * Drops all collaborator references, so later calls reach no view, router or interactor,
     * because each use goes through a safe call.
     */
    override fun onDestory() {
        view = null
        router = null
        interactor?.output = null
        interactor = null
    }

    override fun onCreateView() {
        // setup UI
        view?.setupViewRecyclerView(mARInstallationMethodList)
    }

    override fun didSelectItemAt(position: Int) {
        val selectedARInstallationMethod = mARInstallationMethodList[position]

        router?.navigateToARInstructionView(
            selectedARDeviceData = selectedARDeviceData,
            selectedARInstallationMethod = selectedARInstallationMethod
        )
    }
}
