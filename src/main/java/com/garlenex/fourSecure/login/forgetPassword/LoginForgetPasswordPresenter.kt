/*
 * Handles the forgot-password screen's submit, which checks the entered account locally, shows a
 * loading dialog and sends the reset request through the interactor. The request type is picked by
 * mLoginUserIdentityType, which is fixed at construction, and each result is turned into view
 * calls. onCreate links this presenter as the interactor's output and onDestory unlinks
 * everything. Every view and router call is null-safe, so a response arriving after onDestory does
 * nothing.
 */
package com.garlenex.fourSecure.login.forgetPassword

import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.user.LoginUserIdentityType

class LoginForgetPasswordPresenter(view: LoginForgetPasswordContract.View?, interactor: LoginForgetPasswordContract.Interactor?, router: LoginForgetPasswordContract.Router?, var mLoginUserIdentityType: LoginUserIdentityType): LoginForgetPasswordContract.Presenter, LoginForgetPasswordContract.InteractorOutput {

    // LoginForgetPasswordContract.Presenter
    override var view: LoginForgetPasswordContract.View? = view
    override var interactor: LoginForgetPasswordContract.Interactor? = interactor
    override var router: LoginForgetPasswordContract.Router? = router

    override fun onCreate() {
        // Pairs with onDestory, which sets output back to null.
        interactor?.output = this
    }

    override fun onCreateView() {
        this.view?.setupView()
    }

    /**
     * Clearing these references makes late callbacks harmless, because each later call goes
     * through view?, router? or interactor?.
     */
    override fun onDestory() {
        this.view = null
        this.router = null
        this.interactor?.output = null
        this.interactor = null
    }

    override fun submitButtonOnClick(userId: String) {
        // Any validation failure except the special-character case shows the exception's message
        // and stops here, so no request is sent.
        try {
            userId.validated(ValidatorType.username)
        } catch (e: ValidationException.IsEmptyException) {
            // A null message is logged as an empty string and shows no toast, but the submit is
            // still aborted.
            LogUtils.d(TAG, e.message ?: "")
            e.message?.let { this.view?.showToast(it) }
            return
        } catch (e: ValidationException.LengthLimitException) {
            LogUtils.d(TAG, e.message ?: "")
            e.message?.let { this.view?.showToast(it) }
            return
        } catch (e: ValidationException.InvalidFormatException) {
            LogUtils.d(TAG, e.message ?: "")
            e.message?.let { this.view?.showToast(it) }
            return
        } catch (e: ValidationException.ContainsSpecialCharException) {
            // If the flavor does not enforce this check, the catch falls through and the request
            // is sent. For example, an id that fails only the special-character rule still reaches
            // the server.
            if (FlavorFactory.getFlavorInstance().isCheckContainsSpecialCharException()) {
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { this.view?.showToast(it) }
                return
            }
        } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
            LogUtils.d(TAG, e.message ?: "")
            e.message?.let { this.view?.showToast(it) }
            return
        }

        // Shown before dispatch, and both result branches of either request dismiss it.
        this.view?.showLoadingDialog()
        // User calls forgotPassword and Installer calls installerForgotPassword, while success and
        // failure are handled the same way for both.
        when (this.mLoginUserIdentityType) {
            LoginUserIdentityType.User -> this.interactor?.forgotPassword(userId) {
                when (it) {
                    is Result.Success -> {
                        this.view?.dismissLoadingDialog()
                        this.view?.showPasswordResetSuccessfullyDialog()
                    }
                    is Result.Failure -> {
                        this.view?.dismissLoadingDialog()
                        // The server or network error text is shown as-is.
                        this.view?.showToast(it.exception.errorMessage)
                    }
                }
            }
            LoginUserIdentityType.Installer -> this.interactor?.installerForgotPassword(userId) {
                when (it) {
                    is Result.Success -> {
                        this.view?.dismissLoadingDialog()
                        this.view?.showPasswordResetSuccessfullyDialog()
                    }
                    is Result.Failure -> {
                        this.view?.dismissLoadingDialog()
                        this.view?.showToast(it.exception.errorMessage)
                    }
                }
            }
        }
    }

    override fun okButtonOnPasswordResetSuccessfullyDialogOnClick() {
        this.router?.navigateToLoginActivity()
    }

    companion object {
        /**
         * Used only as the log tag for validation messages.
         */
        private val TAG = LoginForgetPasswordPresenter::class.java.simpleName
    }
}
