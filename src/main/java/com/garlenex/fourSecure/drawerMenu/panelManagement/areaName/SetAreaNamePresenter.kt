/*
 * Keeps an in-memory list of areas as AreaName pairs, changes it as rows are edited, and posts it
 * to the server on submit. onCreateView fills the list from GlobalInfo.sAreaInfo and gives it to
 * the view. fetchAreaNameList replaces one name by position. Submit turns the list into a JSON
 * array of area and areaName objects. On success it writes the same names back into sAreaInfo by
 * index and the router closes the screen.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement.areaName

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.AreaName
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.services.networking.NetworkException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Set area name presenter
 *
 *
 * @property[view] [SetAreaNameContract.View]
 * @property[interactor] [SetAreaNameContract.Interactor]
 * @property[router] [SetAreaNameContract.Router]
 */
class SetAreaNamePresenter(override var view: SetAreaNameContract.View?,
                           override var interactor: SetAreaNameContract.Interactor?,
                           override var router: SetAreaNameContract.Router?)
    : SetAreaNameContract.Presenter, SetAreaNameContract.InteractorOutput {

    /**
     * Entries follow the order of sAreaInfo, so index i here matches object i there; the success
     * handler in submitButtonOnClick depends on this.
     */
    private var mAreaNameList: ArrayList<AreaName> = ArrayList()

    // MARK:- Lifecycle
    override fun onCreate() {

        LogUtils.d(TAG, "[onCreate]")

        // Registers this presenter as the interactor's output; onDestory clears it again.
        interactor?.output = this
    }

    override fun onCreateView() {

        getAreaNameList()
    }

    override fun onDestory() {

        view = null
        router = null

        interactor?.output = null
        interactor = null
    }

    // MARK:- Data events
    override fun onLoadDataSuccess() {

        view?.setupRecyclerView(mAreaNameList)
    }

    override fun onUpdateFailed() {

    }

    override fun onLoadDataError() {
        TODO("Error Handling when get area name failed")
    }

    // MARK:- UI event
    override fun fetchAreaNameList(position: Int, areaName: String) {

        // position is the row index. With three areas, position 2 changes the third entry; a
        // position outside the list throws IndexOutOfBoundsException.
        mAreaNameList[position].areaName = areaName
    }

    override fun cancelButtonOnClick() {

        router?.finish()
    }

    override fun submitButtonOnClick() {

        val areaNameList = JSONArray()

        for (area in mAreaNameList) {

            val areaObject = JSONObject()
            try {

                // The request uses the keys "area" and "areaName", while sAreaInfo stores the name
                // under "area_name".
                areaObject.put("area", area.area)
                areaObject.put("areaName", area.areaName)

            } catch (exception: JSONException) {

                exception.printStackTrace()
            }
            // The object is added even if a put failed, so the array keeps one entry per area.
            areaNameList.put(areaObject)
        }

        interactor?.doPostAreaName(areaNameList) { result ->

            when (result) {

                is Result.Success -> {

                    // Update global area info.
                    val areaInfo = GlobalInfo.sAreaInfo

                    try {

                        for (index in 0 until areaInfo.length()) {

                            val tempObject = areaInfo.getJSONObject(index)
                            tempObject.remove("area_name")
                            tempObject.put("area_name", mAreaNameList[index].areaName)
                        }
                    } catch (jsonException: JSONException) {

                        // A JSONException stops the loop partway, so entries before it stay
                        // updated, and the screen still closes.
                        LogUtils.e("climax.4secure", "Failed to update area name.")
                    }

                    router?.finish()
                }
                is Result.Failure -> {

                    // On failure the screen stays open.
                    onUpdateFailed()
                }
            }
        }
    }

    // MARK:- Private helper
    private fun getAreaNameList() {

        val areaInfo = GlobalInfo.sAreaInfo

        try {

            for (index in 0 until areaInfo.length()) {

                val tempObject = areaInfo.getJSONObject(index)

                // optString returns a default instead of throwing when a key is missing, so in
                // this loop only getJSONObject can raise JSONException.
                val area = tempObject.optString("area")
                val areaName = tempObject.optString("area_name")
                mAreaNameList.add(AreaName(area, areaName))
            }

            // If parsing throws, this is skipped and the view never gets an adapter.
            onLoadDataSuccess()
        } catch (exception: JSONException) {

            exception.printStackTrace()
        }
    }

    companion object {

        /** Log tag */
        private const val TAG = "SetAreaNamePresenter"
    }
}
