package com.garlenex.fourSecure.drawerMenu.panelManagement.areaName

import com.garlenex.fourSecure.models.AreaName
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.services.networking.NetworkException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Set area name contract
 *
 * Interface presenter, view, interactor and router in area name scene.
 */
interface SetAreaNameContract {

    /**
     * Presenter
     *
     * The presenter interface
     */
    interface Presenter {

        /**
         * var view for link to [View]
         */
        var view: View?

        /**
         * var interactor for link to [Interactor]
         */
        var interactor: Interactor?

        /**
         * var router for link to [Router]
         */
        var router: Router?

        /** A lifecycle for create. */
        fun onCreate()

        /** A lifecycle for create view. */
        fun onCreateView()

        /** A lifecycle for destroy. */
        fun onDestory()

        /** Handle on load data succeed. */
        fun onLoadDataSuccess()

        /** Handle on load data encounter error. */
        fun onLoadDataError()

        /** Handle on update failed */
        fun onUpdateFailed()

        /** UI event for fetch area name list. */
        fun fetchAreaNameList(position: Int, areaName: String)

        /** Handle cancel button on click. */
        fun cancelButtonOnClick()

        /** Handle submit button on click. */
        fun submitButtonOnClick()
    }

    /**
     * Interactor output
     *
     * The interactor output interface
     */
    interface InteractorOutput

    /**
     * Interactor
     *
     * The interactor interface
     */
    interface Interactor {

        /**
         * var output for link to [InteractorOutput]
         */
        var output: InteractorOutput?

        /**
         * Doing post panel area name
         *
         * @param areaNameList  list of area name.
         * @param responseCallback to handle response result.
         */
        fun doPostAreaName(
                areaNameList: JSONArray,
                responseCallback: (Result<JSONObject, NetworkException>) -> Unit
        )
    }

    /**
     * Router
     *
     * The router interface
     */
    interface Router {

        /**
         * var view for link to [View]
         */
        var view: View?

        /**
         * Finish current [Router]
         */
        fun finish()
    }

    /**
     * View
     *
     * The view interface
     */
    interface View {

        /**
         * var presenter for link to [Presenter]
         */
        var presenter: Presenter?

        /**
         * Setup recycler view.
         *
         * @param setAreaNameList to setup adapter.
         */
        fun setupRecyclerView(setAreaNameList: ArrayList<AreaName>)
    }
}
