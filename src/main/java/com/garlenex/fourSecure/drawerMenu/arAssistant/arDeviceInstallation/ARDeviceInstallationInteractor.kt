package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

/**
 * Stores only the output reference, which stays null until the presenter sets it.
 */
class ARDeviceInstallationInteractor: ARDeviceInstallationContract.Interactor  {

    override var output: ARDeviceInstallationContract.InteractorOutput? = null
    
}
