package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

/**
 * Stores only the output reference, which stays null until setOutput is called.
 */
class ARDeviceInstallationInteractor: ARDeviceInstallationContract.Interactor  {

    private var output: ARDeviceInstallationContract.InteractorOutput? = null

    override fun getOutput(): ARDeviceInstallationContract.InteractorOutput? {
        return output
    }

    override fun setOutput(output: ARDeviceInstallationContract.InteractorOutput?) {
        this.output = output
    }
    
}
