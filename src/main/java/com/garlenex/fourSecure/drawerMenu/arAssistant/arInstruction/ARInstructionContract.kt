/*
 * Declares the roles of the AR instruction screen and how they link: the view holds a presenter,
 * the presenter holds the view, interactor and router along with the chosen device data and
 * installation method, and the router opens the installation screen with those two values.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arInstruction

import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARInstallationMethod

interface ARInstructionContract {

    interface View {
        var presenter: Presenter?
    }

    interface Interactor {
        var output: InteractorOutput?
    }

    interface InteractorOutput {
    }

    interface Presenter {
        var view: View?
        var interactor: Interactor?
        var router: Router?

        val selectedARDeviceData: ARDeviceData
        val selectedARInstallationMethod: ARInstallationMethod

        fun onCreate()
        fun onDestory()
        fun didClickStartButton()
    }


    interface Router {
        var view: View?

        fun navigateToARDeviceInstallationView(selectedARDeviceData: ARDeviceData, selectedARInstallationMethod: ARInstallationMethod)
    }
}
