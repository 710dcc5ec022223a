/*
 * Forgot-password screen that reads a user identity type from its arguments, builds its presenter
 * with an interactor and router, and forwards user actions to it. Order matters: onCreate builds
 * the presenter, onCreateView binds the widgets before telling the presenter, and setupView relies
 * on those widgets. The presenter then drives the loading dialog, toasts and success dialog
 * through the View methods.
 */
package com.garlenex.fourSecure.login.forgetPassword

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.user.LoginUserIdentityType
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService

class LoginForgetPasswordFragment : BaseFragment(), LoginForgetPasswordContract.View {

    override var presenter: LoginForgetPasswordContract.Presenter? = null
    /**
     * Must be set from the arguments before the presenter is built in onCreate.
     */
    lateinit var loginUserIdentityType: LoginUserIdentityType

    private var progressDialog: ProgressDialog? = null

    private lateinit var mUsernameEditText: EditText
    private lateinit var mSubmitButton: Button
    private lateinit var mVersionTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Only newInstance fills the arguments; without them this property stays unset and
            // reading it at presenter construction throws.
            loginUserIdentityType = it.getSerializable(LOGIN_USER_IDENTITY_TYPE) as LoginUserIdentityType
        }

        presenter = LoginForgetPasswordPresenter(
            this,
            LoginForgetPasswordInteractor(DefaultServerApiNetworkService),
            LoginForgetPasswordRouter(this),
            loginUserIdentityType
        )

        presenter?.onCreate()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_login_forget_password, container, false)

        mUsernameEditText = view.findViewById(R.id.username_text_field)
        mSubmitButton = view.findViewById(R.id.submit_button)
        mVersionTextView = view.findViewById(R.id.version_text_view)

        // Called after the widgets are bound, so View methods such as setupView can use them.
        presenter?.onCreateView()

        return view
    }

    override fun onDestroy() {
        // Dismissing first keeps a still-showing dialog from outliving the fragment's window.
        progressDialog?.dismiss()
        presenter?.onDestory()
        super.onDestroy()
    }

    override fun setupView() {
        (activity as SingleFragmentActivity).hideToolbar(true)

        // The raw, untrimmed text is passed on; any validation is left to the presenter.
        mSubmitButton.setOnClickListener {
            presenter?.submitButtonOnClick(mUsernameEditText.text.toString())
        }

        mVersionTextView.text = Helper.getVersion()

        // Until this runs, progressDialog is null and the show and dismiss calls below do nothing.
        progressDialog = ProgressDialog(context, R.style.ProgressDialogStyle)
        progressDialog?.setMessage(getString(R.string.v2_mg_loading))
        progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    }

    override fun showLoadingDialog() {
        progressDialog?.show()
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
    }

    override fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    override fun showPasswordResetSuccessfullyDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(UIHelper.getResString(R.string.v2_mg_email_sent))
        builder.setPositiveButton(R.string.v2_ok) { _, _ ->
            presenter?.okButtonOnPasswordResetSuccessfullyDialogOnClick()
        }

        val alert = builder.create()
        // Neither back nor an outside touch closes the dialog, so OK, which routes to the
        // presenter, is the only way out.
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    companion object {

        /**
         * Key shared by newInstance, which writes it, and onCreate, which reads it.
         */
        private const val LOGIN_USER_IDENTITY_TYPE = "loginUserIdentityType"

        @JvmStatic
        fun newInstance(loginUserIdentityType: LoginUserIdentityType) =
            LoginForgetPasswordFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(LOGIN_USER_IDENTITY_TYPE, loginUserIdentityType)
                }
            }
    }
}
