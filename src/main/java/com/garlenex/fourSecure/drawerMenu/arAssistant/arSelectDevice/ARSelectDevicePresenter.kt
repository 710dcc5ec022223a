/*
 * On onCreate the presenter asks the interactor for raw JSON, turns each entry into typed device
 * data in one list, and pushes that list to the view. onCreateView pushes the same list again, and
 * a tap's position is looked up in it and sent to the router. onDestory drops every reference.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectDevice

import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.ar.ARDeviceCategory
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARIRCamDeviceData
import com.garlenex.fourSecure.models.ar.ARIRDeviceData
import org.json.JSONObject
import java.util.ArrayList

class ARSelectDevicePresenter(
    override var view: ARSelectDeviceContract.View?,
    override var interactor: ARSelectDeviceContract.Interactor?,
    override var router: ARSelectDeviceContract.Router?
) : ARSelectDeviceContract.Presenter, ARSelectDeviceContract.InteractorOutput {

    /**
     * This one instance is shared with the view's adapter, so tap positions match its indexes.
     */
    private var mARDeviceDataList = ArrayList<ARDeviceData>()

    override fun onCreate() {
        LogUtils.d("ARSelectDevicePresenter", "[onCreate]")

        interactor?.output = this
        interactor?.loadARDeviceInfo { result ->
            if (result is Result.Success) {
                for (index in 0 until result.data.size) {
                    // A missing config_data becomes an empty object, so optString still returns a
                    // string to look up.
                    val configData = result.data[index].optJSONObject("config_data") ?: JSONObject()
                    // Entries that are neither IR nor IRCam are skipped: three entries with one
                    // other category give two items.
                    when (ARDeviceCategory.from(configData.optString("deviceCategory"))) {
                        ARDeviceCategory.IR -> mARDeviceDataList.add(ARIRDeviceData(jsonObject = result.data[index]))
                        ARDeviceCategory.IRCam -> mARDeviceDataList.add(ARIRCamDeviceData(jsonObject = result.data[index]))
                        else -> {}
                    }
                }
                onQuerySuccess(data = mARDeviceDataList)
            } else if (result is Result.Failure) {
                onQueryError()
            }
        }
    }

    override fun onDestory() {
        view = null
        router = null
        interactor?.output = null
        interactor = null
    }

    override fun didSelectItemAt(position: Int) {
        // The position must lie within the list, or the lookup throws.
        val selectedARDeviceData = mARDeviceDataList[position]

        router?.navigateToARSelectInstallationMethodView(selectedARDeviceData = selectedARDeviceData)
    }

    override fun onQuerySuccess(data: ArrayList<ARDeviceData>) {
        view?.setupRecyclerView(arDeviceDataList = mARDeviceDataList)
    }

    override fun onQueryError() {

    }

    override fun onCreateView() {
        view?.setupRecyclerView(arDeviceDataList = mARDeviceDataList)
    }
}
