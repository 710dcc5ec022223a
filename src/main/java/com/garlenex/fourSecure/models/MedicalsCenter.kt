/*
 * Keeps one shared, lazily created copy of the house's latest medical records. requestDataUpdate
 * sends the last-record command through the given fragment with the session token. A response
 * listener checks the server's reply, parses its "data" array into lastMedicals and then tells the
 * caller whether it worked, while an error listener reports failure. The listeners reach the
 * records through getInstace(), so after invalidateInstance a late reply fills a newly created
 * instance. Callers then look records up by area and zone.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MedicalsCenter private constructor() : DataCenter.DataService {

    /**
     * Emptied and refilled each time a reply's "data" array is parsed, and read by
     * getMedicalByAreaZone.
     */
    val lastMedicals = ArrayList<Medical>()


    override fun invalidateInstance() {
        lastMedicals.clear()
        // Dropping the shared reference makes the next getInstace() call build a fresh, empty
        // instance.
        sMedicalsCenter = null
    }


    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {

    }

    override fun requestDataUpdate(params: JSONObject?, fragment: CommandFragment,
                                   listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        // A null params becomes an empty JSONObject, so the command always gets a body.
        var realParams: JSONObject = JSONObject()
        if (params != null)
            realParams = params
        // The listener is held weakly, so a pending request does not keep it alive; if it has been
        // collected, results are dropped without a callback.
        val listenerWR = WeakReference(listener)

        fragment.sendRESTCommand(HomePortalCommands.MEDICAL_GET_LAST_RECORD,
                GlobalInfo.sToken,
                realParams,
                MedicalDataResponseListener(fragment, showWaitingWindow, listenerWR),
                MedicalDataErrorListener(fragment, showWaitingWindow, listenerWR, HomePortalCommands.MEDICAL_GET_LAST_RECORD),
                showWaitingWindow, null)
    }

    //LastRecord
    //This command is used to get last medical record in one house.
    private fun parseGetMedicalsResponse(jsonObject : JSONObject) : Boolean {
        var medicalsJA: JSONArray? = null
        try {
            medicalsJA = jsonObject.getJSONArray("data")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        if (medicalsJA != null) {
            lastMedicals.clear()
            var i = 0
            while (i <= medicalsJA.length() - 1) {
                try {
                    val medicalJO = medicalsJA.getJSONObject(i)
                    if (medicalJO != null) {
                        val medical = Medical(medicalJO)
                        lastMedicals.add(medical)
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                    // One bad element stops the loop, so records parsed before it stay in
                    // lastMedicals while the caller is told the update failed.
                    return false
                }
                i++
            }
            LogUtils.d("climax.4secure", "parseGetMedicalsResponse " + lastMedicals.size + " medicals")
            return true
        } else {
            return false
        }
    }

    private class MedicalDataResponseListener(outerclass: CommandFragment,
                                              mShowProgressDialog: Boolean,
                                              private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // Parsing happens only when this check of the server reply passes; otherwise the
            // listener hears of a failure at once.
            val commandSucceed = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val listener = mListenerWeakReference.get()
            if (commandSucceed) {
                if (MedicalsCenter.getInstace().parseGetMedicalsResponse(responseJsonObject)) {
                    listener?.onDataUpdatedSuccessful()
                } else {
                    listener?.onDataUpdatedFailed()
                }
            } else {
                listener?.onDataUpdatedFailed()
            }
        }
    }

    private class MedicalDataErrorListener(outerclass: CommandFragment,
                                           mShowProgressDialog: Boolean,
                                           private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
                                           mCommandName: String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val listener = mListenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    /**
     * Returns the first record whose area and zone match exactly as strings, so "01" does not
     * match "1", and returns null when none match or before any update.
     */
    fun getMedicalByAreaZone(area : String, zone : String) : Medical? {
        for (medical in lastMedicals) {
            if (medical.area == area && medical.zone == zone) {
                return medical
            }
        }
        return null
    }

    companion object {
        /** Property form of getInstace() for Kotlin callers. */
        @get:JvmName("instaceProperty")
        val instace: MedicalsCenter get() = getInstace()


        private var sMedicalsCenter: MedicalsCenter? = null

        /**
         * Synchronized so that two threads asking at once cannot each create their own instance.
         */
        @Synchronized
        fun getInstace(): MedicalsCenter {
            if (sMedicalsCenter == null) {
                sMedicalsCenter = MedicalsCenter()
            }
            return sMedicalsCenter as MedicalsCenter
        }

        // no-op
        fun rangeTo(requestDataUpdate: Any) {
        }
    }

}
