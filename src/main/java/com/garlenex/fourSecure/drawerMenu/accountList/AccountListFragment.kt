/*
 * Shows the other accounts tied to the panel as a clickable list and lets the user create a new
 * account or link an existing one. On each resume, doGetPanelAccount sends a REST command, and its
 * callback clears mSlaveAccountsBlock and refills it through initSlaveBlock; when the flavor
 * enables account limits, checkMaxSlaveAccountNumber then enables or greys the add button. The add
 * button's choice dialog opens either the create dialog or the link dialog. These dialogs store
 * their input fields in shared lateinit properties, which doAddSlaveAccount or doRegisterLinkUser
 * later read to build the request body. A successful add or link shows a confirmation whose OK
 * action reloads the list, and every dialog is added to mDialogs before it is shown.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.userinfo.DeleteAccountActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.login.LoginCaptchaActivity
import com.garlenex.fourSecure.models.EncodeType

import org.json.JSONException
import org.json.JSONObject

/**
 * Manage the panel's accounts
 */
class AccountListFragment : CommandFragment(), CommandFragment.TokenExpirationListener {
    /**
     * Log tag used when a validation failure is logged before its toast is shown.
     */
    val TAG = AccountListFragment::class.java.getName()

    /**
     * Set only in the limit-enabled branch of doGetPanelAccount, to the server's
     * accountListMaxLimit plus one, and it stays 0 until that response arrives. It caps how many
     * rows are drawn and is the threshold checkMaxSlaveAccountNumber compares against.
     */
    var mAccountLimit: Int = 0

    private lateinit var mAddUserButton: ImageView
    private lateinit var mDeleteUserButton: ImageView
    lateinit var mEmptyListHintTextView: TextView

    /**
     * Row container that is emptied and rebuilt on every successful list load, so rows never pile
     * up across resumes.
     */
    lateinit var mSlaveAccountsBlock: LinearLayout

    /**
     * These input fields are reassigned each time a create or link dialog is built, so they always
     * point at the most recently built dialog. The do methods read them after validation passes.
     * The confirm field is assigned only for installers, and the validation reads it only under
     * the same isInstaller check.
     */
    lateinit var mNewUseridEditText: EditText
    lateinit var mNewUserPasswordEditText: EditText
    lateinit var mNewUserConfirmPasswordEditText: EditText
    lateinit var mNewUserEmailEditText: EditText

    /**
     * Evaluated once, when the fragment is constructed, from the global login identity. It selects
     * the installer variants of the add and link commands, shows the confirm-password field, and
     * lets installers see the list just as master users do.
     */
    val isInstaller: Boolean = GlobalInfo.sLoginIdentity == Constants.LOGIN_IDENTITY_INSTALLER

    companion object {
        /**
         * Factory with no arguments; the fragment keeps no arguments bundle.
         */
        fun newInstance(): AccountListFragment {
           return AccountListFragment()
        }
    }

    /**
     * Registers this fragment for token expiry before inflating and wires the two header buttons.
     * The list itself is not filled here: onResume loads it, so the rows come after the view
     * exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        addUniqueTokenExpirationListener(this)

        val view = inflater.inflate(R.layout.fragment_account_list, container, false)

        mAddUserButton = view.findViewById(R.id.add_slave_user_button)
        mAddUserButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showAddNewUserOptionsDialog()
            }
        })

        mDeleteUserButton = view.findViewById(R.id.delete_slave_user_button)
        mDeleteUserButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Deleting happens in a separate activity. When the user comes back, onResume
                // reloads the list, so removed accounts disappear.
                startNewActivity(false, DeleteAccountActivity.newIntent(requireContext()))
            }
        })

        mSlaveAccountsBlock = view.findViewById(R.id.slave_accounts)
        mEmptyListHintTextView = view.findViewById(R.id.empty_hint_text_view)

        return view
    }

    /**
     * Reloads the account list every time the fragment resumes, including after returning from
     * DeleteAccountActivity or LoginCaptchaActivity.
     */
    override fun onResume() {
        super.onResume()

        doGetPanelAccount()
    }

    override fun onTokenExpired() {
        // Logs the user out through the hosting activity, which must be a SingleFragmentActivity
        // or the cast throws ClassCastException.
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * Appends one row per account. The row is inflated without a parent, so its layout params are
     * set explicitly: full wrap width and a fixed 50 dp height converted to pixels (density 2.0
     * gives 100 px). Clicking the row opens a read-only info dialog for that account.
     */
    fun initSlaveBlock(userInfo: SimpleUserInfo) {
        val density = requireContext().getResources().displayMetrics.density
        val slaveAccountView =
                LayoutInflater.from(getContext()).inflate(R.layout.include_slave_account_info, null)

        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (50 * density).toInt())

        slaveAccountView.setLayoutParams(lp)

        mSlaveAccountsBlock.addView(slaveAccountView)

        val idTextView = slaveAccountView.findViewById(R.id.id_text_view) as TextView
        idTextView.setText(userInfo.userID)

        slaveAccountView.isClickable = true
        slaveAccountView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showUserInfoDialog(userInfo)
            }
        })
    }

    private fun showAddNewUserOptionsDialog() {
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
        // Item order fixes the mapping: index 0 is create-new and index 1 is link-to-existing.
        val ss = arrayOf(getString(R.string.v2_newuser_wizard_create_new), getString(R.string.v2_newuser_wizard_link_to_existing))

        builder.setItems(ss,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                        // The chosen label is matched against the same resource strings rather
                        // than by index. Picking item 0 opens showAddNewUserDialog and picking
                        // item 1 opens showAddLinkedNewUserDialog; the choice dialog is dismissed
                        // first so the two are never on screen together.
                        val s = ss.get(i)
                        if (s.equals(getString(R.string.v2_newuser_wizard_create_new))) {
                            showAddNewUserDialog()
                        } else if (s.equals(getString(R.string.v2_newuser_wizard_link_to_existing))) {
                            showAddLinkedNewUserDialog()
                        }
                    }

                }
        )

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        mDialogs.add(dialog)
        dialog.show()

    }

    /**
     * Builds the create-account dialog. The confirm-password block is made visible, and its field
     * bound, only for installers; other users submit id, password and email only.
     */
    fun showAddNewUserDialog() {
        val builder = AlertDialog.Builder(requireContext())

        val dialogView = LayoutInflater.from(builder.context)
                .inflate(R.layout.dialog_add_slave_user, null)
        builder.setView(dialogView)
        val submitButton = dialogView.findViewById<Button>(R.id.submit_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)

        mNewUserPasswordEditText = dialogView.findViewById(R.id.password_editText)
        mNewUseridEditText = dialogView.findViewById(R.id.userid_editText)
        mNewUserEmailEditText = dialogView.findViewById(R.id.email_editText)

        if (isInstaller) {
            dialogView.findViewById<View>(R.id.confirm_password_block).visibility = View.VISIBLE
            mNewUserConfirmPasswordEditText = dialogView.findViewById(R.id.confirm_password_editText)
        }

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface?) {

                val positiveButton = (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

                // The submit listener is attached when the dialog is shown. Fields are checked in
                // the order id, password, confirm password (installers only), then email. The id
                // and password need at least the flavor's newUserDigits characters and at most 63,
                // while the email may be empty but no longer than 63. The first failure logs and
                // toasts its message and returns, leaving the dialog open with its input intact.
                submitButton.setOnClickListener {
                    try {
                        mNewUseridEditText.text.toString().validated(ValidatorType.username, FlavorFactory.getFlavorInstance().newUserDigits(), 63)
                        mNewUserPasswordEditText.text.toString().validated(ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits(), 63)

                        if (isInstaller) {
                            mNewUserConfirmPasswordEditText.text.toString().validated(ValidatorType.confirmPassword(mNewUserPasswordEditText.text.toString()))
                        }

                        mNewUserEmailEditText.text.toString().validated(ValidatorType.email, 0, 63)
                    } catch (e: ValidationException.IsEmptyException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    } catch (e: ValidationException.LengthLimitException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    } catch (e: ValidationException.InvalidFormatException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    } catch (e: ValidationException.ContainsSpecialCharException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    }

                    // The dialog is closed before the request is sent. doAddSlaveAccount still
                    // receives it and calls dismiss again on success, which has no further effect
                    // on an already closed dialog.
                    dialog.dismiss()

                    doAddSlaveAccount(dialog)
                }
            }
        })
        mDialogs.add(dialog)
        dialog.show()


        // Cancel only closes the dialog; the fields keep pointing at its views until another
        // dialog is built.
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Link dialog for an account that already exists: only id and password are collected, with the
     * same length rules as the create dialog, and nothing is checked against a confirm field or
     * email.
     */
    fun showAddLinkedNewUserDialog() {
        val builder = AlertDialog.Builder(requireContext())

        val dialogView = LayoutInflater.from(builder.context)
                .inflate(R.layout.dialog_add_linked_slave_user, null)
        builder.setView(dialogView)
        val submitButton = dialogView.findViewById<Button>(R.id.submit_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)

        mNewUseridEditText = dialogView.findViewById(R.id.userid_editText)
        mNewUserPasswordEditText = dialogView.findViewById(R.id.password_editText)

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface?) {

                val positiveButton = (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

                submitButton.setOnClickListener {
                    try {
                        mNewUseridEditText.text.toString().validated(ValidatorType.username, FlavorFactory.getFlavorInstance().newUserDigits(), 63)
                        mNewUserPasswordEditText.text.toString().validated(ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits(), 63)
                    } catch (e: ValidationException.IsEmptyException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    } catch (e: ValidationException.LengthLimitException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    } catch (e: ValidationException.InvalidFormatException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    } catch (e: ValidationException.ContainsSpecialCharException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return@setOnClickListener
                    }

                    dialog.dismiss()

                    // The dialog is passed on so the error handler can show it again, with the
                    // typed values still present, when the server returns code "011".
                    doRegisterLinkUser(dialog)
                }
            }
        })
        mDialogs.add(dialog)
        dialog.show()


        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Read-only view of one account. The password line shows a fixed text rather than
     * userInfo.password, which getUserInfo always leaves empty, and both buttons simply close the
     * dialog.
     */
    private fun showUserInfoDialog(userInfo: AccountListFragment.SimpleUserInfo) {
        val builder = AlertDialog.Builder(requireContext())

        val dialogView = LayoutInflater.from(builder.context)
                .inflate(R.layout.dialog_slave_user_info, null)
        builder.setView(dialogView)
        val submitButton = dialogView.findViewById<Button>(R.id.submit_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)

        val accountTextView = dialogView.findViewById<TextView>(R.id.userid_text_view)
        accountTextView.text = userInfo.userID

        // A fixed placeholder is shown instead of the real password
        val passwordTextView = dialogView.findViewById<TextView>(R.id.password_text_view)
        passwordTextView.text = "1234567890"

        val emailTextView=dialogView.findViewById<TextView>(R.id.email_text_view)
        emailTextView.text = userInfo.mailAddress
        // Lets a long email address scroll inside its text view instead of being cut off.
        emailTextView.movementMethod = ScrollingMovementMethod.getInstance()

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        mDialogs.add(dialog)
        dialog.show()


        submitButton.setOnClickListener {

            dialog.dismiss()
        }

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Confirmation shown after a successful add or link. Its OK callback reruns doGetPanelAccount
     * so the new account appears without waiting for the next resume.
     */
    fun showSuccessfulDialog() {
        DialogUtils.showCommonDialog(requireContext(), null, getString(R.string.v2_ok), null, getString(R.string.v2_mg_update_successful), {
            doGetPanelAccount()
        })
    }

    private fun doGetPanelAccount() {
        // The flavor flag picks both the command and the response shape. With limits on, data is
        // an object holding accountListMaxLimit and a users array; with limits off, data is the
        // users array itself.
        val command = when(FlavorFactory.getFlavorInstance().isEnableUserAccountLimit) {
            true -> HomePortalCommands.PANEL_ACCOUNT_LIST
            false -> HomePortalCommands.PANEL_ACCOUNT
        }


        val postBody = JSONObject()

        sendRESTCommand(command, GlobalInfo.sToken, postBody, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // referencedFragment is the fragment passed to the listener's constructor, so the
                // cast to AccountListFragment holds here.
                val fragment = referencedFragment as AccountListFragment
                var responseOK = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                if (responseOK) {

                    when (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit) {
                        true -> {
                            val data = responseJsonObject.getJSONObject("data")
                            val limitStr = data.optString("accountListMaxLimit", "0")
                            // The limit becomes the server value plus one. For example, "3" gives
                            // 4, and a missing key falls back to "0", which gives 1.
                            fragment.mAccountLimit = Integer.parseInt(limitStr) + 1
                            val users = data.getJSONArray("users")
                            users?.run {
                                // If get the accounts, clean the view first
                                fragment.mSlaveAccountsBlock.removeAllViews()
                                var slaveAccountAmount = 0
                                val accountCount = users.length()
                                for (i in 0 until accountCount) {
                                    val user = users.getJSONObject(i)
                                    if (user == null) {
                                        continue
                                    }

                                    val simpleUserInfo = getUserInfo(user)
                                    // Rows are filtered in this order. The caller's own account
                                    // (matching GlobalInfo.sUserID) is never drawn. Users who are
                                    // neither master nor installer see no rows at all. Otherwise
                                    // rows are drawn until mAccountLimit is reached, so with a
                                    // limit of 3 and five other users, only the first three
                                    // returned are drawn.
                                    if (simpleUserInfo.userID == GlobalInfo.sUserID) {
                                        // self, not show in list
                                    } else if (!GlobalInfo.sIsMasterUser && !isInstaller) {
                                        // slave account, not show in list
                                    } else if (slaveAccountAmount < fragment.mAccountLimit) {
                                        fragment.initSlaveBlock(simpleUserInfo)
                                        slaveAccountAmount++
                                    } else {
                                        // reach account Limitation, not show in list
                                    }
                                }
                                // The empty hint appears whenever no row was added, which includes
                                // every non-master, non-installer viewer even when the server
                                // returned accounts.
                                mEmptyListHintTextView.visibility = if (slaveAccountAmount == 0) View.VISIBLE else View.GONE

                                // For master and installer accounts, enable the add button only while below the limit
                                if (GlobalInfo.sIsMasterUser || isInstaller) {
                                    // The full array length is passed, counting the caller's own
                                    // entry and any rows hidden by the cap. For example, with
                                    // server limit "2" (mAccountLimit 3) and an array of self plus
                                    // two others, 3 >= 3 disables the add button.
                                    fragment.checkMaxSlaveAccountNumber(users.length())
                                }
                            }
                        }
                        false -> {
                            // Without limits, every account other than the caller's own is drawn
                            // for master and installer users. mAccountLimit and the add button's
                            // state are left untouched in this branch.
                            val users = responseJsonObject.getJSONArray("data")
                            users?.run {
                                // If get the accounts, clean the view first
                                fragment.mSlaveAccountsBlock.removeAllViews()
                                var slaveAccountAmount = 0
                                val accountCount = users.length()
                                for (i in 0 until accountCount) {
                                    val user = users.getJSONObject(i)
                                    if (user == null) {
                                        continue
                                    }

                                    val simpleUserInfo = getUserInfo(user)
                                    if (simpleUserInfo.userID == GlobalInfo.sUserID) {
                                        // self, not show in list
                                    } else if (!GlobalInfo.sIsMasterUser && !isInstaller) {
                                        // slave account, not show in list
                                    } else {
                                        fragment.initSlaveBlock(simpleUserInfo)
                                        slaveAccountAmount++
                                    }
                                }
                                mEmptyListHintTextView.visibility = if (slaveAccountAmount == 0) View.VISIBLE else View.GONE
                            }
                        }
                    }
                }
            }

        }, object : VolleyErrorListener(this@AccountListFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }

        }, true, null)
    }


    /**
     * Returns true, and enables the add button, only while accountAmount is below mAccountLimit;
     * at or above the limit the button is disabled. Multiplying by white leaves the icon's colours
     * as they are, while multiplying by gray darkens it to show it is disabled.
     */
    fun checkMaxSlaveAccountNumber(accountAmount: Int): Boolean {
        var result = false
        if (accountAmount >= mAccountLimit) {
            mAddUserButton.isEnabled = false

            mAddUserButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
        } else {
            mAddUserButton.isEnabled = true

            mAddUserButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)

            result = true
        }
        return result
    }

    fun doAddSlaveAccount(newUserDialog: AlertDialog) {
        // Installers and ordinary users post the new account to different commands; the body
        // layout is the same for both.
        val command = when (isInstaller) {
            true -> HomePortalCommands.INSTALLER_USER_POST
            false -> HomePortalCommands.REGISTER_USER_POST
        }

        val postBody = JSONObject()
        // passwd and passwd_confirm are both read from mNewUserPasswordEditText, so they start
        // with the same value and are encoded the same way below.
        var password = mNewUserPasswordEditText.text.toString()
        var passwordConfirm = mNewUserPasswordEditText.text.toString()
        val encodeType = FlavorFactory.getFlavorInstance().getEncodeType();
        try {
            postBody.put("id", mNewUseridEditText.text.toString())
            // resolve encode
            if (encodeType != null) {
                // The flavor's encode type decides how the password travels. With Base64,
                // pw_encrypted is set to encodeType.type and both values are Base64-encoded; with
                // MD5, pw_encrypted is "hashed" and both values are MD5-hashed; any other type, or
                // null, sends plain text with no pw_encrypted key. An encoder returning null
                // leaves an empty string.
                when (encodeType) {
                    EncodeType.Base64 -> {
                        postBody.put("pw_encrypted", encodeType.type)
                        password = password.base64Encoded() ?: ""
                        passwordConfirm = passwordConfirm.base64Encoded() ?: ""
                    }

                    EncodeType.MD5 -> {
                        postBody.put("pw_encrypted", "hashed")
                        password = password.md5Hashed() ?: ""
                        passwordConfirm = passwordConfirm.md5Hashed() ?: ""
                    }

                    else -> {
                    }
                }
            }

            postBody.put("passwd", password)
            postBody.put("passwd_confirm", passwordConfirm)
            postBody.put("mail", mNewUserEmailEditText.text.toString())

        } catch (e: JSONException) {
            // A JSONException is only logged, and the request below is still sent with whatever
            // fields were put before the failure.
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(command, GlobalInfo.sToken, postBody, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                var responseOK = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                // On success the create dialog is dismissed and the confirmation is shown; its OK
                // action reloads the list. A server-side error result is reported through the
                // toast shown by checkCommandResponseAndShowServerErrorToast.
                if (responseOK) {

                    newUserDialog.dismiss()
                    showSuccessfulDialog()

                }
            }

        }, object : VolleyErrorListener(this@AccountListFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                // On a transport or HTTP error, the server's message is shown as a toast only when
                // it is non-empty; the dialog stays closed.
                var errorResponse = ErrorHandler.getErrorResponse(volleyError)

                errorResponse?.let {
                    if (it.message.length > 0) {
                        UIHelper.showToast(it.message)
                    }
                }

            }

        }, true, null)

    }

    /**
     * Links an existing account by id and password, using the installer or the regular link
     * command. The password is encoded the same way as in doAddSlaveAccount, but no confirm value
     * or email is sent.
     */
    fun doRegisterLinkUser(dialog: AlertDialog) {
        val command = when (isInstaller) {
            true -> HomePortalCommands.INSTALLER_LINK_USER_POST
            false -> HomePortalCommands.REGISTER_LINK_USER_POST
        }

        val postBody = JSONObject()

        // The id is captured when the request is built, so the captcha route in the error handler
        // uses the id that was submitted, even though the shared field may be reassigned later by
        // another dialog.
        val userId: String = mNewUseridEditText.text.toString()

        var password: String = mNewUserPasswordEditText.text.toString()

        // resolve encode
        val encodeType = FlavorFactory.getFlavorInstance().getEncodeType();
        try {
            postBody.put("id", userId)
            // resolve encode
            if (encodeType != null) {
                when (encodeType) {
                    EncodeType.Base64 -> {
                        postBody.put("pw_encrypted", encodeType.type)
                        password = password.base64Encoded() ?: ""
                    }

                    EncodeType.MD5 -> {
                        postBody.put("pw_encrypted", "hashed")
                        password = password.md5Hashed() ?: ""
                    }

                    else -> {
                    }
                }
            }

            postBody.put("passwd", password)

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(command, GlobalInfo.sToken, postBody, object : VolleyResponseListener(this, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                var responseOK = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                if (responseOK) {

                    dialog.dismiss()
                    showSuccessfulDialog()

                }
            }

        }, object : VolleyErrorListener(this@AccountListFragment, false, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)

                errorResponse?.let {
                    // Code "011" shows the same dialog again, with its typed values, and tints the
                    // password field with the wrongPW colour. Code "018" opens
                    // LoginCaptchaActivity with the ADD_LINKED_USER entry and the captured id.
                    // Other codes take no extra action. In every case a non-empty server message
                    // is also shown as a toast.
                    when(it.code) {
                        "011" -> {
                            dialog.show()
                            UIHelper.tintWidget(mNewUserPasswordEditText, R.color.wrongPW)
                        }

                        "018" -> {
                            startNewActivity(false, LoginCaptchaActivity.newIntent(requireContext(), LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER, userId))

                        }
                        else -> {

                        }
                    }

                    if (it.message.length > 0) {
                        UIHelper.showToast(it.message)
                    }

                }

            }

        }, false, null)
    }

    /**
     * Builds a SimpleUserInfo from one user record, using defaults for missing keys: id and
     * mail_address become "", user_id becomes "0", and has_master becomes "1". The password is
     * always empty, because the record is never read for one.
     */
    fun getUserInfo(record: JSONObject) : SimpleUserInfo {
        val userID = record.optString("id", "")
        val mailAddress = record.optString("mail_address", "")
        val userNo = record.optString("user_id", "0")
        val mobilePhone = record.optString("mobile_phone", "")
        val hasMaster = record.optString("has_master", "1")

        return SimpleUserInfo(userID, mailAddress, userNo, "", mobilePhone, hasMaster)
    }

    /**
     * Value holder for one listed account. index carries the server's user_id field, and equality
     * compares all six fields because this is a data class.
     */
    data class SimpleUserInfo(
            val userID: String,
            val mailAddress: String,
            val index: String,
            val password: String,
            val phone: String,
            val hasMaster: String
    )

}
