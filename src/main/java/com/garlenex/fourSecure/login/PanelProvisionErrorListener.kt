/*
 * Error listener for the panel provisioning request that passes every Volley error to the shared
 * client handler, always tagged as PANEL_PROVISION_GET whatever command value it was built with.
 */
package com.garlenex.fourSecure.login

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener

internal class PanelProvisionErrorListener(
    private val loginFragment: LoginFragment,
    showProgressDialog: Boolean,
    command: String?,
    referencedFragment: CommandFragment?,
    showServerErrorToast: Boolean,
    errorTag: String
) : VolleyErrorListener(referencedFragment, showServerErrorToast, errorTag) {
    override fun onErrorExecute(
        volleyError: VolleyError,
        referencedFragment: CommandFragment
    ) {
        VolleyClient.handleVolleyClientError(HomePortalCommands.PANEL_PROVISION_GET, volleyError)
    }
}
