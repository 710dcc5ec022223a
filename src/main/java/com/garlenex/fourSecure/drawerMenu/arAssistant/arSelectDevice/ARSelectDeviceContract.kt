package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectDevice

import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.services.networking.NetworkException
import org.json.JSONObject
import java.util.ArrayList

// Here defines the MVP protocols
interface ARSelectDeviceContract {
    interface View {
        var presenter: Presenter?

        /**
         * Shows the AR devices in a RecyclerView
         *
         * Listen the ItemOnClick Event
         * - Call the method Presenter#didSelectItemAt(itemPosition)
         */
        fun setupRecyclerView(arDeviceDataList: ArrayList<ARDeviceData>)
    }

    /**
     * The presenter owns the device list. The view and router only receive items from it, so
     * adapter positions and didSelectItemAt positions index the same list.
     */
    interface Presenter {
        var view: View?
        var interactor: Interactor?
        var router: Router?

        /**
         * Navigates to the installation method view for the selected device
         */
        fun didSelectItemAt(position: Int)
        fun onCreate()
        /**
         * Drops the view, router and interactor, so anything that runs after this must tolerate
         * them being null.
         */
        fun onDestory()

        fun onCreateView()
        fun onQueryError()
        fun onQuerySuccess(data: ArrayList<ARDeviceData>)
    }

    interface Interactor {
        var output: InteractorOutput?
        fun loadARDeviceInfo(responseCallback: (Result<ArrayList<JSONObject>, NetworkException>) -> Unit)
    }

    /**
     * Has no members. The presenter implements it and is stored in Interactor.output.
     */
    interface InteractorOutput

    interface Router {
        var view: View?
        fun navigateToARSelectInstallationMethodView(selectedARDeviceData: ARDeviceData)
    }
}
