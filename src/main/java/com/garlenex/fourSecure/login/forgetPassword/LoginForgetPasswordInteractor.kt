/*
 * Forwards forgot-password requests for ordinary users and installers to ServerApiNetworkService,
 * handing the caller's callback straight through, so results arrive in whatever form and on
 * whatever thread the service delivers them.
 */
package com.garlenex.fourSecure.login.forgetPassword

import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.services.networking.NetworkException
import com.garlenex.fourSecure.services.networking.http.ServerApiNetworkService
import org.json.JSONObject

class LoginForgetPasswordInteractor(private val serverApiNetworkService: ServerApiNetworkService): LoginForgetPasswordContract.Interactor {

    // LoginForgetPasswordContract.Interactor
    override var output: LoginForgetPasswordContract.InteractorOutput? = null

    override fun forgotPassword(account: String, responseCallback: (result: Result<JSONObject, NetworkException>) -> Unit) {
        serverApiNetworkService.forgotPassword(account, responseCallback)
    }

    override fun installerForgotPassword(account: String, responseCallback: (result: Result<JSONObject, NetworkException>) -> Unit) {
        serverApiNetworkService.installerForgotPassword(account, responseCallback)
    }
}
