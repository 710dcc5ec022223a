/*
 * Keeps the chosen device data and installation method for the instruction screen and hands them
 * to the router when the start button is pressed. It also serves as the interactor's output,
 * linked in onCreate and unlinked in onDestory.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arInstruction

import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARInstallationMethod

class ARInstructionPresenter(override var view: ARInstructionContract.View?,
                             override var interactor: ARInstructionContract.Interactor?,
                             override var router: ARInstructionContract.Router?,
                             override val selectedARDeviceData: ARDeviceData,
                             override val selectedARInstallationMethod: ARInstallationMethod) : ARInstructionContract.Presenter, ARInstructionContract.InteractorOutput {

    override fun onCreate() {
        interactor?.output = this
    }

    override fun onDestory() {
        // Once every reference is dropped, the view and router can be collected, and a later start
        // click does nothing because the router is null.
        view = null
        router = null
        interactor?.output = null
        interactor = null
    }

    override fun didClickStartButton() {
        router?.navigateToARDeviceInstallationView(selectedARDeviceData, selectedARInstallationMethod)
    }

}
