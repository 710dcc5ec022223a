/*
 * Handles an installer login response. It copies the token, username and batch-config link into
 * shared global state, records the last login name, and opens the installer main screen. The token
 * is stored in GlobalInfo first and then handed to the network service, so both hold the same
 * value for later requests. If the response check fails, nothing is stored and no navigation
 * happens.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.SharedPreferences
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.garlenex.fourSecure.installer.InstallerMainActivity
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService
import org.json.JSONObject

internal class InstallerLoginResponseListener(
    private val loginFragment: LoginFragment,
    private val showProgressDialog: Boolean,
    referencedFragment: CommandFragment,
    showServerErrorToast: Boolean
) :
    VolleyResponseListener(referencedFragment, showServerErrorToast) {
    override fun onResponseExecute(
        responseJsonObject: JSONObject,
        referencedFragment: CommandFragment
    ) {
        val isSucceeded = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        val fragment = referencedFragment as LoginFragment
        if (isSucceeded) {
            // installer login
            val data = responseJsonObject.getJSONObject("data")
            // A missing token becomes an empty string rather than null.
            GlobalInfo.sToken = responseJsonObject.optString("token", "")
            DefaultServerApiNetworkService.authToken = GlobalInfo.sToken

            GlobalInfo.sUserID = loginFragment.mUsernameEditText.getText().toString()
            // optString yields an empty string when the key is absent.
            val batchConfig = data.optString("installer_batch_config_link")
            GlobalInfo.sInstallerBatchConfig = batchConfig

            val editor: SharedPreferences.Editor =
                fragment.requireActivity()
                    .getSharedPreferences(
                        GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID,
                        Context.MODE_PRIVATE
                    )
                    .edit()

            // The typed username is stored encrypted; orEmpty stores an empty string if encryption
            // yields null.
            SharedPreferencesHelper(fragment.context)
                .putLastLoginUserName(fragment.mUsernameEditText.getText().toString().encryptedWithAES128().orEmpty())
            // This encrypted flag is written to the preferences file opened above, which is
            // separate from where SharedPreferencesHelper stores the name.
            editor.putBoolean(
                Constants.Secure.getSharedPrefKeyLastInstallerLoginUserName() + "_isEncrypted",
                true
            )
            editor.apply()

            // The remembered name comes from the server's login_id rather than the typed text, so
            // the two can differ.
            fragment.rememberUserName(data.getString("login_id"))

            loginFragment.startNewActivity(
                true,
                InstallerMainActivity.newIntent(loginFragment.context)
            )
        }
    }
}
