/*
 * Holds only an output reference, which the presenter sets and clears.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectInstallationMethod

class ARSelectInstallationMethodInteractor : ARSelectInstallationMethodContract.Interactor {
    override var output: ARSelectInstallationMethodContract.InteractorOutput? = null
}
