/*
 * Defines the roles of a screen for picking an installation method. The view shows a list, and the
 * presenter owns that list and reacts to taps. The router opens the instruction screen with the
 * chosen device data and installation method.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectInstallationMethod

import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARInstallationMethod

import java.util.ArrayList

interface ARSelectInstallationMethodContract {
    interface View {
        var presenter: Presenter?

        fun setupViewRecyclerView(arInstallationMethodList: ArrayList<ARInstallationMethod>)
    }
    // presenter handle logics in presenter
    interface Presenter {
        var view: View?
        var interactor: Interactor?
        var router: Router?

        fun onCreate()
        fun onCreateView()
        fun onDestory()

        val selectedARDeviceData: ARDeviceData

        fun didSelectItemAt(position: Int)
    }
    // router handle nav to other screens in router
    interface Router {
        var view: View?

        fun navigateToARInstructionView(
            selectedARDeviceData: ARDeviceData,
            selectedARInstallationMethod: ARInstallationMethod
        )
    }
    interface Interactor {
        var output: InteractorOutput?
    }

    /**
     * Has no members; the presenter implements it only so it can set itself as the interactor's
     * output.
     */
    interface InteractorOutput {

    }
}
