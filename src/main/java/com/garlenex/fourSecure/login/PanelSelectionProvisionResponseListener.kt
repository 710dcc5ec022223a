/*
 * Handles the server's reply to the panel provision request. When
 * CommandFragment.checkCommandResponseAndShowServerErrorToast returns true, it does three things
 * in order. First, it stores the feature combination, feature plan and service plan values in
 * GlobalInfo. Second, it reads the billing notification if the flavor enables in-app purchase.
 * Third, it starts MainActivity for the panel version given at construction. A JSONException stops
 * the reads where it occurs, but MainActivity still starts.
 */
package com.garlenex.fourSecure.login

import android.content.Intent

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.billing.BillingData
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.FeaturePlan

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * Response listener for getting the panel provision
 */
class PanelSelectionProvisionResponseListener
/**
 * Constructor
 *
 * @param panelSelectionFragment [PanelSelectionFragment]
 * @param version                String indicating the panel version
 * @param commandFragment        [CommandFragment]
 */
(private val panelSelectionFragment: PanelSelectionFragment,
 private val version: String,
 private val showProgressDialog: Boolean,
 commandFragment: CommandFragment?,
 showProgressDialog1: Boolean) : VolleyResponseListener(commandFragment, showProgressDialog1) {

    /**
     * onSuccess callback
     *
     * @param jo                 JSONObject
     * @param referencedFragment [CommandFragment]
     */
    override fun onResponseExecute(jo: JSONObject, referencedFragment: CommandFragment) {
        val panelSelectFragment = referencedFragment as PanelSelectionFragment

        // check response success
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(jo)) {
            // Stays null unless the flavor enables in-app purchase and "notification" is read;
            // MainActivity then gets a null "billing_notification" extra.
            var notificationBundle: BillingData.Notification? = null
            // getJSONObject throws JSONException on a missing key. So a reply without "data" keeps
            // the feature values already stored, but leaves the service plan values and the
            // notification unread.
            try {
                // read feature combination
                GlobalInfo.sFeatureCombination = FeaturePlan.getFeatureCombination(jo)
                // read feature plan
                val featurePlan = FeaturePlan.getFeaturePlan(jo)
                // A null plan leaves the GlobalInfo.sFeaturePlan already held in place.
                if (featurePlan != null) {
                    GlobalInfo.sFeaturePlan = featurePlan
                }


                val jp = jo.getJSONObject("data")

                // read service plan
                val jobj = jp.getJSONObject("service_plan")
                if (jobj != null) {
                    // Missing fields fall back to the string defaults "0" for level, "3" for
                    // streaming_per_session and "8" for total_ipcam_allow.
                    GlobalInfo.sServicePlanLevel = jobj.optString("level", "0")
                    GlobalInfo.sIpcamViewTime = jobj.optString("streaming_per_session", "3")
                    GlobalInfo.sIPCamMaximum = jobj.optString("total_ipcam_allow", "8")
                }
                // read billingmanager notification status
                val flavor = FlavorFactory.getFlavorInstance()
                if (flavor.isEnableInAppPurchase) {
                    val jobjNotifications = jp.getJSONObject("notification")
                    if (jobjNotifications != null) {
                        val status = jobjNotifications.optString("status", "")
                        val checked = jobjNotifications.optString("checked", "0")
                        // A missing "checked" reads as "0", missing status or expires_date as "".
                        val expiresDate = jobjNotifications.optString("expires_date", "")
                        notificationBundle = BillingData.Notification(status, checked, expiresDate)
                    }
                }


            } catch (e: JSONException) {
                // The exception is only printed; control falls through to starting MainActivity.
                e.printStackTrace()
            }

            // go to Main
            val intent = MainActivity.newIntentForLogin(panelSelectionFragment.context, version)
            // CLEAR_TASK with NEW_TASK clears the existing task, so Back from Main does not return
            // to panel selection.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra("billing_notification", notificationBundle as Serializable?)
            panelSelectionFragment.startNewActivity(true, intent)
        }
    }
}
