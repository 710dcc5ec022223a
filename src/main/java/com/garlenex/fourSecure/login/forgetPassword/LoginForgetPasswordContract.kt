/*
 * Declares the view, presenter, interactor and router roles of the forgot-password screen. The
 * presenter holds the other three, while the view and router hold references back, so the pieces
 * point at each other. Interactor calls report network replies through a callback taking a Result
 * over JSONObject and NetworkException.
 */
package com.garlenex.fourSecure.login.forgetPassword

import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.services.networking.NetworkException
import org.json.JSONObject

interface LoginForgetPasswordContract {

    interface View {
        var presenter: Presenter?
        fun setupView()
        fun showLoadingDialog()
        fun dismissLoadingDialog()
        fun showToast(message: String)
        fun showPasswordResetSuccessfullyDialog()
    }

    interface Presenter {
        var view: View?
        var interactor: Interactor?
        var router: Router?
        fun onCreate()
        fun onCreateView()
        fun submitButtonOnClick(userId: String)
        fun okButtonOnPasswordResetSuccessfullyDialogOnClick()
        fun onDestory()
    }

    interface Interactor {
        var output: InteractorOutput?
        fun forgotPassword(userId: String, responseCallback: (Result<JSONObject, NetworkException>) -> Unit)
        fun installerForgotPassword(userId: String, responseCallback: (Result<JSONObject, NetworkException>) -> Unit)
    }
    /**
     * Declares no members.
     */
    interface InteractorOutput

    interface Router {
        var view: View?
        fun navigateToLoginActivity()
    }
}
