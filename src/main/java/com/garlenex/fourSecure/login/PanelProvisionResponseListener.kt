/*
 * Processes the panel provisioning response after login. It stores the feature plan and the
 * service plan limits, plus a billing notification when the flavor enables in-app purchase, then
 * chooses the next screen. All parsing runs in one try block, so a missing JSON field stops the
 * remaining parsing, but navigation still happens with whatever was stored before the failure.
 * Multi-panel flavors go to panel selection only when the user owns more than one panel and has no
 * favorite panel. Otherwise, and always in single-panel flavors, MainActivity starts in a cleared
 * task with the billing notification as an extra.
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

internal class PanelProvisionResponseListener constructor(
    private val loginFragment: LoginFragment,
    private val version: String,
    private val showProgressDialog: Boolean,
    referencedFragment: CommandFragment?,
    showServerErrorToast: Boolean
) : VolleyResponseListener(referencedFragment, showServerErrorToast) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // This local shadows the constructor property, so navigation below uses the fragment
        // passed with the response, while getLoginFragment() returns the one given at
        // construction.
        val loginFragment = referencedFragment as LoginFragment
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            try  {
                // The feature combination is set before the "data" lookup, so it is kept even if
                // data parsing fails afterwards.
                GlobalInfo.sFeatureCombination = FeaturePlan.getFeatureCombination(responseJsonObject)
                FeaturePlan.getFeaturePlan(responseJsonObject)?.let {
                    GlobalInfo.sFeaturePlan = it
                }

                val data = responseJsonObject.getJSONObject("data")

                // service plan: available to all flavors
                val servicePlan = data.getJSONObject("service_plan")
                servicePlan?.let {
                    // Defaults apply per key: a plan carrying only "level" keeps a streaming time
                    // of "3" and a camera maximum of "8".
                    GlobalInfo.sServicePlanLevel = it.optString("level", "0")
                    GlobalInfo.sIpcamViewTime = it.optString("streaming_per_session", "3")
                    GlobalInfo.sIPCamMaximum = it.optString("total_ipcam_allow", "8")
                }

                // billing: only when in-app purchase is enabled
                if (FlavorFactory.getFlavorInstance().isEnableInAppPurchase) {
                    val notification = data.getJSONObject("notification")
                    notification?.let {
                        val status = it.optString("status", "")
                        val checked = it.optString("checked", "0")
                        val expireDate = it.optString("expires_date", "")
                        // The notification is stored on the fragment, not in GlobalInfo, and read
                        // back below when building the MainActivity intent. If parsing failed or
                        // the flavor disables purchases, the fragment keeps whatever value it
                        // already had.
                        getLoginFragment().mBillingNotification =
                            BillingData.Notification(status, checked, expireDate)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            if (!FlavorFactory.getFlavorInstance().isEnableSinglePanel()) {
                // Auto login panel if own only one panel (sOwnPanelsCount <= 1), otherwise let user select panel
                // Auto login panel if this user has the default panel (my favorite view = "1")
                if (GlobalInfo.sOwnPanelsCount > 1 && loginFragment.mFavoritesPanel != "1") {
                    loginFragment.startNewActivity(
                        true,
                        PanelSelectionActivity.newIntent(
                            loginFragment.getContext()
                        )
                    )
                } else {
                    val intent = MainActivity.newIntentForLogin(
                        getLoginFragment().getContext(),
                        version
                    )
                    // Clearing the task removes the login screen from the back stack.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra(
                        "billing_notification",
                        getLoginFragment().mBillingNotification as Serializable?
                    )
                    loginFragment.startNewActivity(
                        true,
                        intent
                    )
                }
            } else {
                // if single panel flavor, go to main activity
                val intent = MainActivity.newIntentForLogin(
                    getLoginFragment().getContext(),
                    version
                )
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("billing_notification", getLoginFragment().mBillingNotification as Serializable?)
                loginFragment.startNewActivity(
                    true,
                    intent
                )
            }
        }
    }

    /**
     * Returns the fragment given at construction, not the one passed to onResponseExecute.
     */
    private fun getLoginFragment(): LoginFragment {
        return loginFragment
    }
}
