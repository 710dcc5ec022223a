package com.garlenex.fourSecure.login

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.billing.BillingData
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.LoginEntry
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.permissions.PermissionUtils
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.installer.register.RegisterInstallerActivity
import com.garlenex.fourSecure.login.biometric.AuthenticationResult
import com.garlenex.fourSecure.login.biometric.BiometricAuthenticator
import com.garlenex.fourSecure.login.biometric.BiometricUtil
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.register.Dealer
import com.garlenex.fourSecure.register.RegisterUserActivity
import com.garlenex.fourSecure.scanLocalDevices.LanScanActivity
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.garlenex.fourSecure.widgets.WidgetData
import com.garlenex.fourSecure.widgets.mode.ModeAppWidgetProvider
import com.garlenex.fourSecure.widgets.scene.SceneAppWidgetProvider
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

/**
 * The request and navigation helpers called here, sendRESTCommand and startNewActivity, come from
 * CommandFragment, and the nested listeners receive this fragment back as a CommandFragment and
 * cast it.
 */
class LoginFragment : CommandFragment() {

    private lateinit var mLoginButton: Button
    private lateinit var mNewUserButton: Button
    /**
     * Nullable because the layout may lack the view (the lookup casts to Button?), and it stays
     * null unless initWifiSetupButton runs; every use goes through ?. for that reason.
     */
    private var mLanButton: Button? = null
    /**
     * Set only when the installer-login flavor flag is on; otherwise it stays null and the
     * show/hide toggle skips it through ?. .
     */
    private var mInstallerLoginButton: Button? = null
    /**
     * Assigned only for the three app types that call initWifiSetupButton, so initShowHideButton
     * checks isInitialized before touching it.
     */
    private lateinit var mWifiSetupButton: Button
    /**
     * Internal, not private, because the nested response listener reads the typed username to set
     * GlobalInfo.sUserID and the stored last-login name.
     */
    internal lateinit var mUsernameEditText: AutoCompleteTextView
    /**
     * Public so the nested listeners can clear it after a rejected login.
     */
    lateinit var mPasswordEditText: EditText
    private lateinit var mWrongPassowordViewText: TextView
    private lateinit var mApploginTitleText: TextView
    /**
     * Username to plain password, decoded from the stored credential map; its keys feed the
     * autocomplete dropdown, and item clicks read the password from it.
     */
    private lateinit var mSavedUsernameMap: HashMap<String, String>
    /**
     * Server user id to username; saveNewCredential adds an entry only when a user id is passed,
     * and removeCredential deletes every entry pointing at a removed username.
     */
    private lateinit var mUseridToUsernameMap: HashMap<String, String>
    /**
     * Fingerprint-bound username to password, read when a biometric success or a remembered
     * fingerprint user fills the fields.
     */
    private lateinit var mFingerprintUserInfoMap: HashMap<String, String>
    private lateinit var mShowHideButton: ImageView
    /**
     * Tracks whether the hidden settings buttons are currently revealed; it starts false, so the
     * first tap on the show/hide icon reveals them.
     */
    private var mShow = false
    /**
     * Filled from the login response's "favorite" value; reading it before a successful login
     * throws, because it is lateinit.
     */
    lateinit var mFavoritesPanel: String

    private val DEFAULT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss"

    internal val TAG = LoginFragment::class.java.simpleName

    /**
     * Chooses the icon and tint that updateUserNameEditText and updatePasswordEditText apply:
     * ERROR switches to the red icon and the wrongPW color, and DEFAULT restores the normal ones.
     */
    enum class EditTextStatus {
        DEFAULT, ERROR
    }

    var mBillingNotification: BillingData.Notification? = null

    /**
     * Rebuilt on every showBiometricLogin call; its callback always routes to handleBioResult.
     */
    private lateinit var biometricAuthenticator: BiometricAuthenticator

    companion object {
        fun newInstance() = LoginFragment()
        /**
         * Compared with the response's "level" string; only an exact match changes
         * GlobalInfo.sSecomUserLevel.
         */
        private const val LEVEL_NORMAL = "9"
        private const val LEVEL_MANAGER = "0"
    }

    /**
     * The init calls depend on their order. initEditTextFields must run before initLoginButton
     * because resetLoginButtonEnabledState reads both fields. initNewUserButton must run before
     * initUserOrInstallerBlock, whose performClick rewrites the new-user button text and needs
     * mLoginButton to exist.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The flavor decides which layout is used, so several views looked up later may be absent
        // in some flavors; those are the ones held as nullable.
        val rootView = inflater.inflate(FlavorFactory.getFlavorInstance().loginFragmentLayoutResourceID(), container, false)
        initEditTextFields(rootView)
        initLoginButton(rootView)
        initNewUserButton(rootView)

        // The show/hide settings icon exists only for these four app types, and only when the
        // flavor hides the setting buttons behind it.
        if (AppType.current == AppType._4Door || AppType.current == AppType._4Secure || AppType.current == AppType._4Both || AppType.current == AppType._GX) {
            if (FlavorFactory.getFlavorInstance().isShowLoginSettingButton)
                initShowHideButton(rootView)
        }

        // _GX is left out here, which is why mWifiSetupButton can remain uninitialized.
        if (AppType.current == AppType._4Door || AppType.current == AppType._4Secure || AppType.current == AppType._4Both) {
            initWifiSetupButton(rootView)

        }

        // At most one installer entry is built: the installer-login flavor button wins over the
        // user/installer toggle block.
        if (FlavorFactory.getFlavorInstance().isShowInstallerLogin_Secom) {
            initInstallerLoginButton(rootView)
        } else if (FlavorFactory.getFlavorInstance().isShowInstallerLogin) {
            initUserOrInstallerBlock(rootView)

        }
        if (FlavorFactory.getFlavorInstance().isShowCCTV_Sp) {
            initCCTVButton(rootView)
        }
        initOthers(rootView)

        return rootView
    }

    /**
     * On each resume, the biometric prompt is shown first if bio login is active, and then at most
     * one permission flow starts. The overlay dialog takes priority, and while it is pending the
     * notification request is deferred to onActivityResult.
     */
    override fun onResume() {
        super.onResume()

        if (SharedPreferencesHelper(context).getIsBioLoginActived(false)) {
            showBiometricLogin()
        }
        // The overlay dialog appears only on Android 10 and later when overlay permission is
        // missing; the notification request otherwise runs once per fragment instance on Android
        // 13 and later.
        if (!PermissionUtils.isHasOverlaysPermission(requireContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            showRequestPermissionDialog(requireContext())
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationPermissionHasBeenRequested) {
            notificationPermissionHasBeenRequested = true
            checkNotificationPermission()
        }
        val needsPermissions =
            arrayListOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The storage request is made once per fragment instance, because the flag is an instance
        // field and is never reset.
        if (!storagePermissionHasBeenRequested) {
            storagePermissionHasBeenRequested = true
            PermissionUtils.requestPermissions(WeakReference(activity), needsPermissions, Constants.PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Both request flags live on the fragment instance, so a newly created fragment asks again.
     */
    private var storagePermissionHasBeenRequested = false

    private var notificationPermissionHasBeenRequested = false

    /**
     * Requests POST_NOTIFICATIONS only when it is not already granted; the result goes to the
     * hosting activity under a literal request code.
     */
    private fun checkNotificationPermission() {

        val weakReference = WeakReference(context)
        if (PermissionUtils.isGranted(weakReference, Manifest.permission.POST_NOTIFICATIONS)) {
            // DO NOTHING
        } else {
            PermissionUtils.requestPermissions(
                WeakReference(activity), arrayListOf(Manifest.permission.POST_NOTIFICATIONS), 100
            )
        }
    }

    /**
     * The isInitialized guard is needed because mDialog is assigned only when the overlay
     * permission dialog was shown.
     */
    override fun onPause() {
        super.onPause()
        if (this::mDialog.isInitialized && mDialog.isShowing) mDialog.dismiss()
    }

    /**
     * Only Success acts; the other outcomes are just logged, and the fields stay as they are. On
     * success, the fields are refilled from the fingerprint map when fingerprint login is the
     * stored type, and the login is then sent directly, without the validation the login button
     * runs.
     */
    private fun handleBioResult(result: AuthenticationResult) {
        when (result) {
            is AuthenticationResult.Success -> {
                LogUtils.d("[LoginFragment][Bio]", "Bio Success!")

                val type = SharedPreferencesHelper(context).getLoginType(Constants.LOGIN_FROM_EDITTEXT)

                // Decryption can yield null, for example when nothing is stored, and it is
                // normalized to an empty string so the comparison below works.
                var userName = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128()
                if (userName == null) {
                    userName = ""
                }
                LogUtils.d("[login][Biometric] getFingerprintBindingUser = ", userName.toString())
                LogUtils.d("[login][Biometric] mFingerprintUserInfoMap = ", mFingerprintUserInfoMap.keys.toString())
                // Without a stored fingerprint login type and a bound user, whatever is already
                // typed in the fields is what gets sent.
                if (type == Constants.LOGIN_FROM_FINGERPRINT && userName != "") {
                    mUsernameEditText.setText(userName)
                    mPasswordEditText.setText(mFingerprintUserInfoMap[userName])
                }
                // Set before the request so the later login handling can tell this login came from
                // the biometric prompt.
                GlobalInfo.sIsFingerprintLogin = true
                // Values other than 0 or 1 send nothing.
                when (GlobalInfo.sLoginIdentity) {
                    0 -> doInstallerLogin()
                    1 -> doLogin()
                }
            }
            is AuthenticationResult.RecoverableError -> {
                LogUtils.d("[LoginFragment][Bio]", "Bio RecoverableError!")
            }
            is AuthenticationResult.UnrecoverableError -> {
                LogUtils.d("[LoginFragment][Bio]", "Bio UnrecoverableError!")
            }
            AuthenticationResult.Cancelled -> {
                LogUtils.d("[LoginFragment][Bio]", "Bio Cancelled!")
            }
            AuthenticationResult.Failure -> {
                LogUtils.d("[LoginFragment][Bio]", "Bio Failure!")
            }
        }
    }

    /**
     * The prompt appears only when all four checks pass: fingerprint is the stored login type, a
     * bound user exists, the hardware is available, and a biometric is enrolled. The authenticator
     * is created even when the prompt is not shown.
     */
    private fun showBiometricLogin() {

        val type = SharedPreferencesHelper(context).getLoginType(Constants.LOGIN_FROM_EDITTEXT)
        var userName = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128()
        if (userName == null) {
            userName = ""
        }
        biometricAuthenticator = BiometricAuthenticator(this) {
            handleBioResult(it)
        }
        if (type == Constants.LOGIN_FROM_FINGERPRINT && userName != "") {
            if (BiometricUtil.isHardwareAvailable(context) && BiometricUtil.hasBiometricEnrolled(context)) {
                biometricAuthenticator.authenticate()
            }
        }

    }

    /**
     * Looks up the error text and title views and wires the forget-password link, the remember-me
     * box, the optional call icon and the version label.
     */
    private fun initOthers(v: View) {

        mWrongPassowordViewText = v.findViewById<View>(R.id.wrong_password_reminder_text_view) as TextView
        mApploginTitleText = v.findViewById<View>(R.id.app_title_text_view) as TextView

        v.findViewById<View>(R.id.forget_password_text_view).setOnClickListener {
            startNewActivity(false, LoginForgetPasswordActivity.newIntent(context))
        }

        // The listener is attached only here, after the loadCredentialsIfPreferred calls made
        // during onCreateView, so those programmatic isChecked changes do not fire it. Later
        // reloads from the user/installer toggle do fire it whenever the checked state actually
        // changes.
        v.findViewById<CheckBox>(R.id.remember_me_checkBox).setOnCheckedChangeListener { buttonView, isChecked -> rememberUserName(null) }

        // ACTION_DIAL opens the dialer with the service number filled in; it does not place the
        // call.
        if (FlavorFactory.getFlavorInstance().hasCallButtonOnLoginFragment()) {
            val callImageView = v.findViewById(R.id.call_image_view) as ImageView?
            callImageView?.setOnClickListener {
                val callIntent = Intent(
                    Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.service_number))
                )
                startActivity(callIntent)
            }
        }
        // When this flavor flag is true, the title is hidden.
        if (FlavorFactory.getFlavorInstance().isShowLoginAppTitle) {
            mApploginTitleText.visibility = View.GONE
        }

        // init version code display
        val versionTextView = v.findViewById<View>(R.id.version_text_view) as TextView
        versionTextView.text = Helper.getVersion()
    }

    /**
     * Credentials are loaded before the text watchers are added. The setText calls in
     * loadCredentialsIfPreferred therefore do not reach resetLoginButtonEnabledState while
     * mLoginButton is still unset.
     */
    private fun initEditTextFields(v: View) {
        mPasswordEditText = v.findViewById<View>(R.id.password_text_field) as EditText
        mUsernameEditText = v.findViewById<View>(R.id.username_text_field) as AutoCompleteTextView

        loadCredentialsIfPreferred(v)

        // The clicked row's text is the username key, and its saved password fills the password
        // field and ticks remember-me. The size check guards against a position outside the saved
        // map.
        mUsernameEditText.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                if (mSavedUsernameMap.size > position) {
                    val key = parent.getItemAtPosition(position).toString()
                    val pass = mSavedUsernameMap[key]
                    mPasswordEditText.setText(pass)
                    requireView().findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true
                    UIHelper.hideSoftKeyboard(requireActivity())
                    LogUtils.d("climax.4secure", "[LoginFragment][mUsernameEditText.setOnItemClickListener] key = " + key)
                }
            }
        // Tapping opens the full list even with an empty field; otherwise the threshold of 1 would
        // wait for a typed character.
        mUsernameEditText.setOnClickListener {
            if (!(mUsernameEditText.isPopupShowing)) {
                mUsernameEditText.showDropDown();
            }
        }

        // Each edit in either field recomputes whether the login button is enabled.
        mUsernameEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                resetLoginButtonEnabledState()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {}
        })

        mPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                resetLoginButtonEnabledState()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {}
        })
    }

    /**
     * Decodes the stored maps and decides what the fields and remember-me box show. Missing or
     * undecryptable data becomes an empty string, Gson returns null for empty input, and the as?
     * fallback turns that into an empty map; malformed JSON is caught and also yields an empty
     * map. This runs again on every user/installer toggle, replacing all three map fields each
     * time.
     */
    private fun loadCredentialsIfPreferred(v: View) {
        val rememberMeCheckBox = v.findViewById<View>(R.id.remember_me_checkBox) as CheckBox

        val rememberUser = SharedPreferencesHelper(context).getIsUserRemembered(false)
        val credentialMap = SharedPreferencesHelper(context).getCredentialMap("").decryptedWithAES128() ?: ""
        val userIDAndUserNameMap = SharedPreferencesHelper(context).getUserIDMap("").decryptedWithAES128() ?: ""
        val lastLoginUserName = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128() ?: ""
        val fingerprintMapString = SharedPreferencesHelper(context).getFingerprintMap("").decryptedWithAES128() ?: ""
        val fingerprintBindingUser =
            SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""

        try {
            mSavedUsernameMap = Gson().fromJson(credentialMap, HashMap::class.java) as? HashMap<String, String>
                ?: hashMapOf()
        } catch (e: JsonSyntaxException) {
            mSavedUsernameMap = hashMapOf()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved credential map failed.")
        }

        try {
            mUseridToUsernameMap =
                Gson().fromJson(userIDAndUserNameMap, HashMap::class.java) as? HashMap<String, String> ?: hashMapOf()
        } catch (e: JsonSyntaxException) {
            mUseridToUsernameMap = hashMapOf()
            LogUtils.e(
                "climax.4secure",
                "[LoginFragment][loadCredentialsIfPreferred] load saved mUseridToUsernameMap failed."
            )
        }

        try {
            mFingerprintUserInfoMap =
                Gson().fromJson(fingerprintMapString, HashMap::class.java) as? HashMap<String, String> ?: hashMapOf()
            LogUtils.d("[login][fingerprint][hashmap] mFingerprintUserInfoMap = ", mFingerprintUserInfoMap.keys.toString())
        } catch (e: JsonSyntaxException) {
            mFingerprintUserInfoMap = hashMapOf()
            LogUtils.e(
                "climax.4secure",
                "[LoginFragment][loadCredentialsIfPreferred] load saved mFingerprintUserInfoMap failed."
            )
        }

        // With remember-me off, the fields are cleared and the box is unticked. With it on, a
        // fingerprint-bound user who was also the last login takes precedence over the plain saved
        // map.
        if (rememberUser) {
            // check fp has bind , if no bind , then keep logic same
            if (mFingerprintUserInfoMap.isNotEmpty() && fingerprintBindingUser.isNotEmpty()) {
                // If the bound user is missing from the fingerprint map, the fields and the box
                // are left as they were, and the method still returns early after building the
                // dropdown.
                if (fingerprintBindingUser == lastLoginUserName) {
                    if (mFingerprintUserInfoMap.containsKey(fingerprintBindingUser)) {
                        // Copies the fingerprint password into the saved map and the stored
                        // password preference, so the remembered entry matches the fingerprint
                        // one.
                        saveNewCredential(
                            fingerprintBindingUser, mFingerprintUserInfoMap[fingerprintBindingUser].toString(), null
                        )
                        rememberMeCheckBox.isChecked = true
                        mUsernameEditText.setText(fingerprintBindingUser)
                        mPasswordEditText.setText(mFingerprintUserInfoMap[fingerprintBindingUser])
                    }
                    initAutocompleteDropdownList()
                    return
                }

            }

            // Example with the single-panel flavor off: for {alice: p1, bob: p2} and a last user
            // of bob, the map becomes {bob: p2}, and the dropdown lists only bob. This trim
            // happens in memory only; it reaches storage the next time a credential is saved or
            // removed.
            if (mSavedUsernameMap.containsKey(lastLoginUserName)) {
                if (!FlavorFactory.getFlavorInstance().isEnableSinglePanel) {
                    // keep only the last login user's credential
                    val pass = mSavedUsernameMap[lastLoginUserName]
                    mSavedUsernameMap.clear()
                    mSavedUsernameMap[lastLoginUserName] = pass ?: ""
                }
                rememberMeCheckBox.isChecked = true
                mUsernameEditText.setText(lastLoginUserName)
                mPasswordEditText.setText(mSavedUsernameMap[lastLoginUserName])
            } else {
                // A remembered flag with no saved entry for the last user is treated like
                // remember-me being off.
                rememberMeCheckBox.isChecked = false
                mUsernameEditText.setText("")
                mPasswordEditText.setText("")
            }

        } else {
            rememberMeCheckBox.isChecked = false
            mUsernameEditText.setText("")
            mPasswordEditText.setText("")
        }

        initAutocompleteDropdownList()
    }

    /**
     * Asks before forgetting the user when remember-me is unticked. OK removes the user's saved
     * credential and clears all fingerprint data; Cancel and back-press cancellation go to the two
     * listener classes, which receive the checkbox and the dialog.
     */
    private fun showWarningDialog(v: View, username: String, pass: String) {

        val rememberMeCheckBox = v.findViewById<View>(R.id.remember_me_checkBox) as CheckBox

        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_warning_message, null)
        builder.setView(layout)
        val buttonOk = layout.findViewById<Button>(R.id.ok_button)
        val buttonCancel = layout.findViewById<Button>(R.id.cancel_button)
        val separatorCancel = layout.findViewById<View>(R.id.separator_cancel)
        val tvTitle = layout.findViewById<TextView>(R.id.title)
        val tv2 = layout.findViewById<TextView>(R.id.text2)
        val separatorTitle = layout.findViewById<View>(R.id.separator_title)

        tv2.text = getString(R.string.v2_mg_uncheck_remember_me_warning)

        tvTitle.visibility = View.GONE
        separatorTitle.visibility = View.GONE
        buttonCancel.visibility = View.VISIBLE
        separatorCancel.visibility = View.VISIBLE


        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(false)
        buttonOk.setOnClickListener {
            // The removal happens before the broadcast and the preference resets, so the persisted
            // credential maps already leave this user out when widgets clear their config.
            removeCredential(username)
            notifyWidgetsForConfigChanged(context)
            // This editor holds only the "_isEncrypted" marker booleans and the per-area flags;
            // they are all written together by the apply at the end of the handler.
            val editor = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE).edit()

            // The current password and username are still stored as the last login values; only
            // the credential map entry and the fingerprint data are removed.
            SharedPreferencesHelper(context).putPassword(pass.encryptedWithAES128() ?: "")
            editor.putBoolean(Constants.Secure.getSharedPrefKeyPassword() + "_isEncrypted", true)

            SharedPreferencesHelper(context).putLastLoginUserName(username.encryptedWithAES128() ?: "")
            editor.putBoolean(Constants.Secure.getSharedPrefKeyLastLoginUserName() + "_isEncrypted", true)


            // Reads back the name just stored, so the per-area keys below start with the current
            // username.
            val areaSx3 = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128() ?: ""
            val key = GlobalInfo.sMacID

            //移除fingerprint相關儲存
            val emptyMap = hashMapOf<String, String>()
            val emptyAreaData = Gson().toJson(emptyMap)
            // Fingerprint login is disabled by restoring the plain-field login type, emptying the
            // fingerprint map, blanking the bound user and switching bio login off.
            SharedPreferencesHelper(context).putLoginType(Constants.LOGIN_FROM_EDITTEXT)
            SharedPreferencesHelper(context).putFingerprintMap(emptyAreaData.encryptedWithAES128() ?: "")
            editor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true)

            SharedPreferencesHelper(context).putFingerprintBindingUser("".encryptedWithAES128() ?: ""
            )
            editor.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true)




            SharedPreferencesHelper(context).putIsBioLoginActived(false)
            val numOfAreas = PanelCenter.instace.panel.mNumberOfAreas
            // Each area key is username + sMacID + area index with no separator. Example: user
            // bob, MAC M1 and 3 areas give bobM10, bobM11 and bobM12, all set to false. Zero areas
            // writes nothing.
            for (i in 0 until numOfAreas) editor.putBoolean(areaSx3 + key + i, false)
            SharedPreferencesHelper(context).putIsUserRemembered(false)
            editor.apply()
            alertDialog.dismiss()
        }
        buttonCancel.setOnClickListener(WarningDialogCancelListener(alertDialog))
        alertDialog.setOnCancelListener(WarningDialogOnCancelListener(rememberMeCheckBox, alertDialog))
        // Tracked in mDialogs together with the fragment's other dialogs.
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    /**
     * The adapter holds a copy of the current keys, so later map changes appear in the dropdown
     * only after this is called again.
     */
    private fun initAutocompleteDropdownList() {
        val keys = mSavedUsernameMap.keys

        val autoCompleteAdapter = ArrayAdapter(
            context, R.layout.credential_list_row, ArrayList(keys)
        )
        mUsernameEditText.threshold = 1            //will start working from first character
        mUsernameEditText.setAdapter(autoCompleteAdapter)
    }

    /**
     * Each tap resets both fields to the default style and then validates the username before the
     * password, stopping at the first failure with its message shown. Only when both pass is the
     * login sent for the current identity.
     */
    private fun initLoginButton(v: View) {
        mLoginButton = v.findViewById<View>(R.id.submit_button) as Button
        mLoginButton.setOnClickListener { v ->

            updateUserNameEditText(EditTextStatus.DEFAULT) // username
            updatePasswordEditText(EditTextStatus.DEFAULT) // pw
            // Validate the user input
            try {
                mUsernameEditText.text.toString().validated(ValidatorType.username)
            } catch (e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updateUserNameEditText(EditTextStatus.ERROR)

                return@setOnClickListener
            } catch (e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updateUserNameEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (e: ValidationException.ContainsSpecialCharException) {
                // special characters are only rejected when the flavor checks them
                if (FlavorFactory.getFlavorInstance().isCheckContainsSpecialCharException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null) updateErrorTextView(true, e.message)
                    updateUserNameEditText(EditTextStatus.ERROR)
                    return@setOnClickListener
                }
            }

            try {
                mPasswordEditText.text.toString().validated(ValidatorType.password)
            } catch (e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updatePasswordEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updatePasswordEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (e: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updatePasswordEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            }

            when (GlobalInfo.sLoginIdentity) {
                0 -> doInstallerLogin()
                1 -> doLogin()
            }
        }
        // Sets the initial state from whatever loadCredentialsIfPreferred put in the fields.
        resetLoginButtonEnabledState()
    }

    /**
     * The button appears only when the flavor allows new users, and it is hidden again when
     * setting buttons sit behind the show/hide icon. The target screen depends on the identity at
     * tap time; any value other than 0 or 1 throws NotImplementedError.
     */
    private fun initNewUserButton(v: View) {
        mNewUserButton = v.findViewById<View>(R.id.new_user_button) as Button
        if (FlavorFactory.getFlavorInstance().isShowNewUser) {
            mNewUserButton.visibility = View.VISIBLE
            if (FlavorFactory.getFlavorInstance().isShowLoginSettingButton) {
                mNewUserButton.visibility = View.GONE
            }
            mNewUserButton.setOnClickListener {
                val intent: Intent
                when (GlobalInfo.sLoginIdentity) {
                    0 -> intent = RegisterInstallerActivity.newIntent(context)
                    1 -> intent = RegisterUserActivity.newIntent(
                        context, RegisterUserActivity.RegisterUserEntry.LOGIN,
                        FlavorFactory.getFlavorInstance().registerTypeBeforeLogin()
                    )
                    else -> throw NotImplementedError("An operation is not implemented: " + "Register intent handle")
                }
                startNewActivity(false, intent)
            }
        }
    }

    /**
     * The WiFi and LAN buttons follow the same rule: visible when the flavor allows them, but
     * hidden again when the show/hide icon controls them. The LAN button is also hidden explicitly
     * when LAN scanning is off, because its lookup may still find a view.
     */
    private fun initWifiSetupButton(v: View) {
        mWifiSetupButton = v.findViewById<View>(R.id.wifiSetupButton) as Button
        if (FlavorFactory.getFlavorInstance().isShowWifiWizard) {
            mWifiSetupButton.visibility = View.VISIBLE
            if (FlavorFactory.getFlavorInstance().isShowLoginSettingButton) {
                mWifiSetupButton.visibility = View.GONE
            }
            mWifiSetupButton.setOnClickListener {
                val intent = WifiSetupActivity.newIntentFromLogin(context)
                startNewActivity(false, intent)
            }
        }

        mLanButton = v.findViewById<View>(R.id.lanButton) as Button?
        if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
            mLanButton?.visibility = View.VISIBLE
            if (FlavorFactory.getFlavorInstance().isShowLoginSettingButton) {
                mLanButton?.visibility = View.GONE
            }
            mLanButton?.setOnClickListener {
                val intent = LanScanActivity.newIntent(context)
                startNewActivity(false, intent)
            }
        } else {
            mLanButton?.visibility = View.GONE
        }
    }

    /**
     * Launches the companion app when it is installed. Otherwise it opens the store's market URI,
     * and if no activity handles that URI, it opens the store's web page.
     */
    private fun initCCTVButton(v: View) {
        val cctvBt = v.findViewById<View>(R.id.cctv_image_view) as ImageView
        cctvBt.visibility = View.VISIBLE
        cctvBt.setOnClickListener {
            val aimPackageName = "com.gzch.lsplat.bitdog"
            val launchIntent = requireActivity().packageManager.getLaunchIntentForPackage(aimPackageName)
            if (null != launchIntent) {
                startActivity(launchIntent)
            } else {
                var intent: Intent? = null
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${aimPackageName}"))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${aimPackageName}"))
                    )
                }
            }
        }
    }

    /**
     * Flips between hiding every optional button and showing those the flavor allows. The flavor
     * flags are checked again on every reveal, so a button the flavor forbids stays hidden.
     */
    private fun initShowHideButton(v: View) {
        mShowHideButton = v.findViewById<View>(R.id.setting_showhide) as ImageView
        mShowHideButton.setOnClickListener {
            if (mShow) {
                mLanButton?.visibility = View.GONE
                if (this::mWifiSetupButton.isInitialized) mWifiSetupButton.visibility = View.GONE
                mNewUserButton.visibility = View.GONE
                mInstallerLoginButton?.visibility = View.GONE
                mShow = false
            } else {
                if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                    mLanButton?.visibility = View.VISIBLE
                }
                if (this::mWifiSetupButton.isInitialized && FlavorFactory.getFlavorInstance().isShowWifiWizard) {
                    mWifiSetupButton.visibility = View.VISIBLE
                }
                if (FlavorFactory.getFlavorInstance().isShowNewUser) {
                    mNewUserButton.visibility = View.VISIBLE
                }
                if (FlavorFactory.getFlavorInstance().isShowInstallerLogin_Secom) {
                    mInstallerLoginButton?.visibility = View.VISIBLE
                }
                mShow = true
            }
        }
    }

    /**
     * Hidden at first; only the show/hide toggle makes it visible.
     */
    private fun initInstallerLoginButton(v: View) {
        mInstallerLoginButton = v.findViewById<View>(R.id.installer_login_button) as Button?
        mInstallerLoginButton!!.setOnClickListener {
            startNewActivity(false, SecomInstallerLoginActivity.newIntent(context))
        }
        mInstallerLoginButton!!.visibility = View.GONE
    }

    /**
     * One shared handler serves both the user and the installer labels. It selects the tapped one,
     * sets sLoginIdentity (1 for user, 0 for installer), relabels the new-user button, persists
     * the choice, sets the activity's disconnect timeout and reloads the credentials. The final
     * performClick restores the last saved choice when the screen is built.
     */
    private fun initUserOrInstallerBlock(v: View) {
        val userTextView = v.findViewById<View>(R.id.user_text_view) as TextView
        val installerTextView = v.findViewById<View>(R.id.installer_text_view) as TextView

        val onClickListener = View.OnClickListener { view ->
            userTextView.isSelected = false
            installerTextView.isSelected = false
            when (view.id) {
                R.id.user_text_view -> {
                    userTextView.isSelected = true
                    GlobalInfo.sLoginIdentity = 1    // 1 = user; 0 = installer
                    mNewUserButton.text = getString(R.string.v2_new_user)
                    SharedPreferencesHelper(context).putInstallerToggleState(false)
                }
                R.id.installer_text_view -> {
                    installerTextView.isSelected = true
                    GlobalInfo.sLoginIdentity = 0    // 1 = user; 0 = installer
                    mNewUserButton.text = getString(R.string.v2_new_installer)
                    SharedPreferencesHelper(context).putInstallerToggleState(true)
                }
            }

            (activity as SingleFragmentActivity).DISCONNECT_TIMEOUT = FlavorFactory.getFlavorInstance().disconnetTimeOut()

            // Credentials are reloaded from storage on every switch, so the fields and dropdown
            // match the stored data again.
            loadCredentialsIfPreferred(v)
            resetLoginButtonEnabledState()
            mUsernameEditText.dismissDropDown()
        }

        userTextView.setOnClickListener(onClickListener)
        installerTextView.setOnClickListener(onClickListener)

        val isInstallerSelected = SharedPreferencesHelper(context).getInstallerToggleState(false)
        if (isInstallerSelected) {
            installerTextView.performClick()
        } else if (!isInstallerSelected) {
            userTextView.performClick()
        }
    }

    /**
     * Enabled only when both fields have at least one character; whitespace-only text counts as
     * filled here, although validation may reject it later.
     */
    private fun resetLoginButtonEnabledState() {
        mLoginButton.isEnabled = (mPasswordEditText.text.isNotEmpty() && mUsernameEditText.text.isNotEmpty())
    }

    /**
     * Called with null from the remember-me box and with the server user id after a successful
     * login. Blank fields make it a no-op. A ticked box saves the credential and the remember
     * flag. An unticked box shows the warning dialog only for the checkbox path (null id) and only
     * when a user is currently remembered, so a login with the box unticked neither saves nor
     * removes anything.
     */
    internal fun rememberUserName(userid: String?) {
        val view = this.view

        val rememberMeCheckBox = view!!.findViewById<View>(R.id.remember_me_checkBox) as CheckBox

        val fingerprintBindingUser =
            SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""

        val usernameEditText = view.findViewById<View>(R.id.username_text_field) as EditText
        val passwordEditText = view.findViewById<View>(R.id.password_text_field) as EditText
        val username = usernameEditText.text.toString()
        val password = passwordEditText.text.toString()

        if (username.isBlank() || password.isBlank()) return

        if (rememberMeCheckBox.isChecked) {
            saveNewCredential(username, password, userid)
            SharedPreferencesHelper(context).putIsUserRemembered(rememberMeCheckBox.isChecked)

        } else {
            if (userid == null && SharedPreferencesHelper(context).getIsUserRemembered(false)) showWarningDialog(
                view,
                username,
                password
            )
        }
    }

    /**
     * Does nothing when the key or the value is empty. Otherwise it persists the whole username
     * map and the single password, and, when a user id is given, the id map as well. Example:
     * ("bob", "p2", "42") stores bob to p2 in the credential map, p2 as the password, and 42 to
     * bob in the id map.
     */
    private fun saveNewCredential(key: String, value: String, userid: String?) {
        if (key.isNotEmpty() && value.isNotEmpty()) {

            mSavedUsernameMap[key] = value
            val gson = Gson()
            var areaData = gson.toJson(mSavedUsernameMap)
            val editor =
                requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                    .edit()
            SharedPreferencesHelper(context).putCredentialMap(areaData.encryptedWithAES128() ?: "")
            editor.putBoolean(Constants.Secure.getSharedPrefKeyUserName() + "_isEncrypted", true)


            SharedPreferencesHelper(context).putPassword(value.encryptedWithAES128() ?: "")
            editor.putBoolean(Constants.Secure.getSharedPrefKeyPassword() + "_isEncrypted", true)
            // commit writes the marker flags synchronously before the id map is handled; the
            // second commit below writes the id map's marker.
            editor.commit()


            if (userid != null) {
                mUseridToUsernameMap[userid] = key
                areaData = gson.toJson(mUseridToUsernameMap)
                SharedPreferencesHelper(context).putUserIDMap(areaData.encryptedWithAES128() ?: "")
                editor.putBoolean(Constants.Secure.getSharedPrefKeyUserID() + "_isEncrypted", true)
                editor.commit()
            }
        }
    }

    /**
     * Removes the username and every id entry that points to it, then persists both maps. Example:
     * {42: bob, 43: alice} becomes {43: alice} when bob is removed. An empty key changes nothing.
     */
    private fun removeCredential(key: String) {
        if (key.length > 0) {
            mSavedUsernameMap.remove(key)
            val it = mUseridToUsernameMap.entries.iterator()
            while (it.hasNext()) {
                val (_, value) = it.next()
                if (key == value) {
                    it.remove()
                }
            }
            val gson = Gson()
            var areaData = gson.toJson(mSavedUsernameMap)
            val editor =
                requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                    .edit()

            SharedPreferencesHelper(context).putCredentialMap(areaData.encryptedWithAES128() ?: "")
            editor.putBoolean(Constants.Secure.getSharedPrefKeyUserName() + "_isEncrypted", true)
            editor.commit()

            areaData = gson.toJson(mUseridToUsernameMap)
            SharedPreferencesHelper(context).putUserIDMap(areaData.encryptedWithAES128() ?: ""
            )
            editor.putBoolean(Constants.Secure.getSharedPrefKeyUserID() + "_isEncrypted", true)
            editor.commit()
        }
    }

    /**
     * Used by the error listener when the server rejects the account with code 009.
     */
    private fun showNotSupportedAccontDialog() {
        DialogUtils.showCommonDialog(
            requireContext(), null,
            MyApplication.instance.getString(R.string.v2_ok),
            MyApplication.instance.getString(R.string.v2_cancel),
            MyApplication.instance
                .getString(R.string.v2_mg_login_userid_not_supported)
        )
    }

    /**
     * A nested class, not an inner one, so it reaches the fragment only through the
     * referencedFragment handed back by VolleyResponseListener. Success work runs only when the
     * check passes and the reply has a token. A missing required key in data (master, xml_version,
     * mac, user_id, ws_topic or fw_version) throws JSONException. The exception is logged, and
     * every step after it is skipped, including provisioning.
     */
    private class AUTH_LOGINResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as LoginFragment
            val loginSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            if (loginSuccess) {
                try {
                    if (responseJsonObject.has("token")) {
                        GlobalInfo.sToken = responseJsonObject.getString("token")

                        val dataJson = responseJsonObject.getJSONObject("data")

                        // The same token is handed to the other HTTP service so its later requests
                        // are authorized.
                        DefaultServerApiNetworkService.authToken = GlobalInfo.sToken

                        // Parse remote translVer
                        val remoteTranslVer = dataJson.optString("translationVersion").toIntOrNull() ?: 0

                        // Get locall saved translVer
                        val localTranslVer = SharedPreferencesHelper(fragment.context).getTranslVer()

                        //  Compare two translVer
                        val needsUpdateTransl = remoteTranslVer > localTranslVer
                        LogUtils.d(fragment.TAG, "🌏 remoteTranslVer: $remoteTranslVer")
                        LogUtils.d(fragment.TAG, "🌏 localTranslVer: $localTranslVer")
                        LogUtils.d(fragment.TAG, "🌏 needsUpdateTransl: $needsUpdateTransl")

                        // Do/Trigger translation flow if needed

                        if (needsUpdateTransl) {
                            fragment.getTranslationResourcesFromServerAndUnzipFilesThenImportToRestring()
                        }

                        // Only the exact string "1" marks the master user; any other value clears
                        // the flag.
                        val isMaster = dataJson.getString("master")
                        //  Check if main user  1 == true, 0 == false
                        GlobalInfo.sIsMasterUser = isMaster == "1"

                        // xml_version must be numeric text for this parse to succeed.
                        GlobalInfo.sXML_Version = Integer.valueOf(dataJson.getString("xml_version"))!!
                        GlobalInfo.sUserID = fragment.mUsernameEditText.text.toString()
                        GlobalInfo.sMacID = dataJson.getString("mac")
                        GlobalInfo.sMasterMacID = GlobalInfo.sMacID
                        GlobalInfo.sId = dataJson.getString("user_id")
                        if (dataJson.has("ipcam_view_time"))
                            GlobalInfo.sIpcamViewTime = dataJson.getString("ipcam_view_time")
                        // Only LEVEL_NORMAL changes the level; any other code leaves the previous
                        // value in GlobalInfo.
                        if (!dataJson.isNull("level")) {
                            val code = dataJson.getString("level")
                            if (code == LEVEL_NORMAL)
                                GlobalInfo.sSecomUserLevel = LevelType.Normal
                        }

                        if (dataJson.has("temperature_format"))
                            GlobalInfo.sTempertureFormat = dataJson.getString("temperature_format")
                        if (dataJson.has("weight_format"))
                            GlobalInfo.sWeightFormat = dataJson.getString("weight_format")
                        // websocket defaultTopic
                        val topic = dataJson.getString("ws_topic")
                        WebsocketReceiver.getInstance().topic = topic
                        //Notify widget to clear old configuration
                        if (fragment.mUsernameEditText.text.toString() != WidgetData.getLastLoginUser().account)
                            fragment.notifyWidgetsForConfigChanged(fragment.context)

                        val editor =
                            fragment.requireActivity()
                                .getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                                .edit()
                        SharedPreferencesHelper(fragment.context).putLastLoginUserName(
                            fragment.mUsernameEditText.text.toString().encryptedWithAES128() ?: ""
                        )
                        editor.putBoolean(Constants.Secure.getSharedPrefKeyLastLoginUserName() + "_isEncrypted", true)

                        // The MAC is stored per username, and its marker key is the username
                        // followed by the MAC key and "_isEncrypted".
                        SharedPreferencesHelper(fragment.context).putPanelMacByUserID(
                            fragment.mUsernameEditText.text.toString(),
                            dataJson.getString("mac").encryptedWithAES128() ?: ""
                        )
                        editor.putBoolean(
                            fragment.mUsernameEditText.text.toString() + Constants.Secure.getSharePreKeyMacID() + "_isEncrypted",
                            true
                        )
                        editor.apply()

                        // Records the credential and id mapping only when remember-me is ticked;
                        // see rememberUserName.
                        fragment.rememberUserName(dataJson.getString("user_id"))
                        val firmware_version = dataJson.getString("fw_version")
                        if (dataJson.has("security"))
                            GlobalInfo.sSecurity = dataJson.getString("security")
                        if (dataJson.has("pers"))
                            GlobalInfo.sPers = dataJson.getString("pers")
                        if (dataJson.has("medical"))
                            GlobalInfo.sMedical = dataJson.getString("medical")
                        fragment.initGeofenceSetting(dataJson)

                        // Missing values default to one allowed and one owned panel; num_of_panels
                        // must be an integer string.
                        GlobalInfo.sPanelMaximum = dataJson.optString("max_panels_allowed", "1")
                        GlobalInfo.sOwnPanelsCount = dataJson.optString("num_of_panels", "1").toInt()
                        GlobalInfo.sPanelType = dataJson.optString("type", "")
                        fragment.mFavoritesPanel = dataJson.optString("favorite", "")
                        // Login finishes in the provisioning request, which receives the firmware
                        // version; the automation links are set right after it is sent.
                        fragment.doGetPanelProvision(firmware_version)

                        GlobalInfo.sAutomationLinkScene = dataJson.optString("automation_scene_link")
                        GlobalInfo.sAutomationLinkRule = dataJson.optString("automation_rule_link")
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            } else {
                // The failure branch reacts only to a string code. 011 and 010 both mark the
                // fields red, clear the password and show the wrong id/password message, and only
                // 010 also clears fingerprint data. 018 opens the captcha screen for
                // GlobalInfo.sUserID, which was set before the request. Other codes do nothing
                // here.
                if (responseJsonObject.has("code")) {
                    var code = ""
                    try {
                        code = responseJsonObject.getString("code")
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                    if (code == "011" || code == "010") {
                        fragment.updateUserNameEditText(EditTextStatus.ERROR)
                        fragment.updatePasswordEditText(EditTextStatus.ERROR)
                        fragment.mPasswordEditText.setText("")
                        fragment.updateErrorTextView(true, UIHelper.getResString(R.string.v2_mg_login_wrong_id_password))
                        if (code == "010") {
                            fragment.removeFingerPrintBindingUserID()
                        }

                    } else if (code == "018") {
                        fragment.startNewActivity(
                            true, LoginCaptchaActivity.newIntent(
                                fragment.context, LoginCaptchaActivity.CaptchaEntry.LOGIN, GlobalInfo.sUserID
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Shared by the user and installer login requests. A connection failure in a LAN-capable
     * flavor shows the switch-to-LAN dialog and stops. Otherwise the body is parsed only when the
     * base_url string contains "v2".
     */
    internal class AUTH_LOGINErrorListener(val outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            val fragment = referencedFragment as LoginFragment
            if (volleyError is NoConnectionError && FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                DialogUtils.showCommonDialog(
                    fragment.requireContext(), null,
                    MyApplication.instance.getString(R.string.v2_ok),
                    MyApplication.instance.getString(R.string.v2_cancel),
                    MyApplication.instance
                        .getString(R.string.v2_mg_switch_to_lan_before_login)
                )
                return
            }
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                val responseBody = volleyError.networkResponse
                if (responseBody != null && responseBody.data != null) {
                    try {
                        val body = volleyError.networkResponse.data
                        val json = String(body, Charsets.UTF_8)
                        // Gson maps the body into a generic Map. A code that is not a JSON string
                        // makes the cast below throw, which the catch prints and otherwise
                        // ignores.
                        val map = Gson().fromJson(json, Map::class.java)
                        if (map != null) {
                            LogUtils.d("climax.4secure", "[LoginFragment][doLogin] body json = $map")
                            if (map.containsKey("code")) {
                                val code = map["code"] as String
                                // The same code is handled differently depending on the HTTP
                                // status: 040 matters only with 409, and the others only with 406.
                                when (responseBody.statusCode) {
                                    409 -> if (code == "040") {
                                        // With service-plan levels enabled, a billing dialog
                                        // offers a way to pay; otherwise the server's own message
                                        // is toasted.
                                        if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel) {
                                            showBillingDialog(fragment)
                                        } else {
                                            UIHelper.showToast(map["message"] as String)
                                        }
                                    }
                                    406 -> if (code == "011" || code == "010") {
                                        fragment.updateUserNameEditText(EditTextStatus.ERROR)
                                        fragment.updatePasswordEditText(EditTextStatus.ERROR)
                                        fragment.mPasswordEditText.setText("")
                                        fragment.updateErrorTextView(
                                            true,
                                            UIHelper.getResString(R.string.v2_mg_login_wrong_id_password)
                                        )
                                        if (code == "010") {
                                            fragment.removeFingerPrintBindingUserID()
                                        }
                                    } else if (code == "018") {
                                        fragment.startNewActivity(
                                            true,
                                            LoginCaptchaActivity.newIntent(
                                                fragment.context,
                                                LoginCaptchaActivity.CaptchaEntry.LOGIN,
                                                GlobalInfo.sUserID
                                            )
                                        )
                                    } else if (code == "009") {
                                        // 009 and 045 both report an unsupported account, but 045
                                        // uses the two-argument dialog form.
                                        fragment.showNotSupportedAccontDialog()
                                    } else if (code == "045") {
                                        DialogUtils.showCommonDialog(
                                            fragment.requireContext(),
                                            UIHelper.getResString(R.string.v2_mg_login_userid_not_supported)
                                        )
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * The dialog's second action opens MainActivity, flagged as coming from the billing
         * dialog; the context comes from the listener's stored fragment.
         */
        private fun showBillingDialog(referencedFragment: CommandFragment) {
            DialogUtils.showCommonDialog(
                outerclass.context,
                UIHelper.getResString(R.string.v2_mg_login_service_suspend),
                UIHelper.getResString(R.string.v2_ok), null,
                UIHelper.getResString(R.string.v2_mg_go_to_billing),
                {
                    referencedFragment.startNewActivity(
                        false,
                        MainActivity.newIntent(outerclass.context, Constants.fromBillingDialog)
                    )
                })
        }
    }

    /**
     * This needs mounted external storage and, below Android 13, both storage permissions,
     * otherwise it logs and returns. The stored version is not updated here, so the comparison
     * repeats on the next login.
     */
    private fun getTranslationResourcesFromServerAndUnzipFilesThenImportToRestring() {
        LogUtils.d(TAG, "[getTranslationResourcesFromServerAndUnzipFilesThenImportToRestring]")
        val isReadStoragePermissionGranted =
            (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
        val isWriteStoragePermissionGranted =
            (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)

        LogUtils.d(TAG, "isReadStoragePermissionGranted: $isReadStoragePermissionGranted")
        LogUtils.d(TAG, "isWriteStoragePermissionGranted: $isWriteStoragePermissionGranted")

        // From Android 13 these legacy permissions are never granted, and the files stay in the
        // app's own storage, which needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || isReadStoragePermissionGranted && isWriteStoragePermissionGranted) {
            val mStoreState: String = Environment.getExternalStorageState()
            if (mStoreState != Environment.MEDIA_MOUNTED) {
                LogUtils.w(TAG, "External storage state is not mounted: $mStoreState")
                return
            }

            // Dealer.getId() must parse as an integer here, while doLogin sends it unchanged as
            // dealer_group.
            val dealerId = Integer.parseInt(Dealer.getId())
            val appName = getString(R.string.app_name)
            LogUtils.d(TAG, "🌏 [Step1] getTranslInfo")
            // The download continues asynchronously in TranslationResultHandler, which holds this
            // fragment.
            DefaultServerApiNetworkService.getTranslInfo(dealerId, appName, TranslationResultHandler(this))
        } else {
            LogUtils.w(TAG, "Permission denied")
            LogUtils.w(TAG, "isReadStoragePermissionGranted: $isReadStoragePermissionGranted")
            LogUtils.w(TAG, "isWriteStoragePermissionGranted: $isWriteStoragePermissionGranted")
        }
    }

    /**
     * Requests panel provisioning with the token from the login response and an empty JSON body;
     * the firmware version travels with the response listener, not with the request.
     */
    private fun doGetPanelProvision(version: String) {
        val adress = HomePortalCommands.PANEL_PROVISION_GET
        val sendJson = JSONObject()
        sendRESTCommand(
            adress, GlobalInfo.sToken, sendJson, PanelProvisionResponseListener(
                this, version, true,
                this, true
            ),
            PanelProvisionErrorListener(this, true, adress, this, true, adress), true, null
        )
    }

    /**
     * Builds the user login body. The password is sent as typed, Base64-encoded or MD5-hashed
     * depending on the flavor, with pw_encrypted telling the server which, and an encoding that
     * yields null sends an empty password. A JSONException is logged, and the request still goes
     * out with the fields added before it.
     */
    private fun doLogin() {

        val mJsonObject: JSONObject

        mJsonObject = JSONObject()
        val commandPath = LoginEntry.getLoginEntryByAppType
        var password = mPasswordEditText.text.toString()
        try {
            mJsonObject.put("account", mUsernameEditText.text.toString())

            val encodeType = FlavorFactory.getFlavorInstance().encodeType
            when (encodeType) {
                EncodeType.Base64 -> {
                    mJsonObject.put("pw_encrypted", encodeType.type)
                    password = password.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    mJsonObject.put("pw_encrypted", "hashed")
                    password = password.md5Hashed() ?: ""
                }
                else -> {
                }
            }

            mJsonObject.put("password", password)
            mJsonObject.put("login_entry", commandPath)
            mJsonObject.put("dealer_group", Dealer.getId())
            mJsonObject.put("app_name", getString(R.string.app_name))
            val dateFormat = Helper.getDefaultDateFormat()
            // The date format is reduced to an index from its first letter. Example: "yyyy/MM/dd"
            // gives 0, "dd/MM/yyyy" gives 1, and "MM/dd/yyyy" gives 2.
            GlobalInfo.sUserInfo.mDateFormat =
                if (dateFormat.startsWith("y")) 0 else if (dateFormat.startsWith("d")) 1 else 2
            mJsonObject.put("date_format", dateFormat)
            mJsonObject.put("language", Helper.getDefaultLanguage())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // Set before sending so the captcha path in both listeners can pass the typed account.
        GlobalInfo.sUserID = mUsernameEditText.text.toString()

        sendRESTCommand(
            HomePortalCommands.AUTH_LOGIN,
            null,
            mJsonObject,
            AUTH_LOGINResponseListener(this, true),
            AUTH_LOGINErrorListener(this, true, HomePortalCommands.AUTH_LOGIN),
            true,
            null
        )
    }

    /**
     * Shows the given message or hides the line; login failures call it with true, and no path
     * here hides it again.
     */
    private fun updateErrorTextView(isVisible: Boolean, message: String?) {
        mWrongPassowordViewText.text = message
        mWrongPassowordViewText.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The installer login sends the password as typed, with no flavor encoding, and shares
     * AUTH_LOGINErrorListener with the user login.
     */
    private fun doInstallerLogin() {

        val adress = HomePortalCommands.INSTALLER_LOGIN_POST
        val sendJson: JSONObject

        sendJson = JSONObject()
        val password = mPasswordEditText.text.toString()
        try {
            sendJson.put("id", mUsernameEditText.text.toString())
            sendJson.put("password", password)
            sendJson.put("language", Helper.getDefaultLanguage())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        GlobalInfo.sUserID = mUsernameEditText.text.toString()
        sendRESTCommand(
            adress, null, sendJson, InstallerLoginResponseListener(this, true, this, true),
            AUTH_LOGINErrorListener(this, true, adress), true, null
        )
    }


    /**
     * Swaps only the left icon and retints the field. The old icon's bounds are copied because
     * setCompoundDrawables uses the drawable's own bounds, and the new icon would otherwise have
     * none.
     */
    fun updateUserNameEditText(status: EditTextStatus){
        val drawable = mUsernameEditText.compoundDrawables[0] //0是左邊的圖示
        var tintColor = R.color.usernameDefaultBackgroundTintColor
        var username_icon = R.drawable.icon_username
        when (status) {
            EditTextStatus.ERROR -> {
                username_icon = R.drawable.icon_username_red
                tintColor = R.color.wrongPW
            }
            EditTextStatus.DEFAULT -> {
            }
        }
        val replace = ContextCompat.getDrawable(context, username_icon)   //設置新的圖標
        replace?.bounds = drawable.bounds                             //把原來圖標的邊界設置到新圖標上
        mUsernameEditText.setCompoundDrawables(replace, null, null, null) //設置上去
        UIHelper.tintWidget(mUsernameEditText, tintColor)
    }

    /**
     * Same swap as the username version, applied to the password field's left icon.
     */
    fun updatePasswordEditText(status: EditTextStatus){
        val drawable = mPasswordEditText.compoundDrawables[0] //0是左邊的圖示
        var tintColor = R.color.usernameDefaultBackgroundTintColor
        var password_icon = R.drawable.icon_pw
        when (status) {
            EditTextStatus.ERROR -> {
                password_icon = R.drawable.icon_pw_red
                tintColor = R.color.wrongPW
            }
            EditTextStatus.DEFAULT -> {
            }
        }
        val replace = ContextCompat.getDrawable(context, password_icon)     //設置新的圖標
        replace?.bounds = drawable.bounds                                   //把原來圖標的邊界設置到新圖標上
        mPasswordEditText.setCompoundDrawables(replace, null, null, null)   //設置上去
        UIHelper.tintWidget(mPasswordEditText, tintColor)
    }

    /**
     * Always empties the fingerprint map and resets the login type to the plain fields. The bound
     * user is blanked only when it equals the typed username; example: bound alice with typed bob
     * clears the map but keeps alice bound. The bio-login flag is not changed here.
     */
    private fun removeFingerPrintBindingUserID() {
        val fingerprintBindingUser =
            SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""
        val currentUserName = mUsernameEditText.text.toString()

        //移除fingerprint相關儲存
        val emptyMap =  hashMapOf<String, String>()
        val emptyAreaData = Gson().toJson(emptyMap)
        val editor = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE).edit()
        SharedPreferencesHelper(context).putLoginType(Constants.LOGIN_FROM_EDITTEXT)
        SharedPreferencesHelper(context).putFingerprintMap(emptyAreaData.encryptedWithAES128() ?: "")
        editor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true)

        if (fingerprintBindingUser == currentUserName) {
            SharedPreferencesHelper(context).putFingerprintBindingUser("".encryptedWithAES128() ?: "")
            editor.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true)
        }
        editor.apply()
    }

    /**
     * Uses the platform AlertDialog. It is kept in mDialog so onPause and onActivityResult can
     * dismiss it. OK starts the overlay-permission request and leaves the dialog open until
     * onActivityResult sees the permission granted.
     */
    private fun showRequestPermissionDialog(context: Context) {
        val dialog: android.app.AlertDialog
        val builder = android.app.AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_warning_message, null)
        builder.setView(layout)
        val button = layout.findViewById<Button>(R.id.ok_button)
        val buttonCancel = layout.findViewById<Button>(R.id.cancel_button)
        val separatorCancel = layout.findViewById<View>(R.id.separator_cancel)
        val tvTitle = layout.findViewById<TextView>(R.id.title)
        val separatorTitle = layout.findViewById<View>(R.id.separator_title)
        val tv2 = layout.findViewById<TextView>(R.id.text2)
        buttonCancel.visibility = View.VISIBLE
        separatorCancel.visibility = View.VISIBLE

        tvTitle.text = getString(R.string.v2_mg_android_permission_request)
        tv2.text = getString(R.string.v2_mg_android_vdp_call_draw_over_other_apps)

        dialog = builder.create()
        mDialog = dialog
        mDialog.setCancelable(true)
        mDialog.setCanceledOnTouchOutside(false)
        button.setOnClickListener {
            PermissionUtils.doRequestOverlayPermission(requireActivity())
        }

        buttonCancel.setOnClickListener {
            mDialog.dismiss()
        }
        mDialog.show()
    }

    /**
     * Assigned only in showRequestPermissionDialog; onPause checks isInitialized before touching
     * it.
     */
    lateinit var mDialog: Dialog

    /**
     * Copies the geofence method and location from the login data into GlobalInfo. The method
     * defaults to 1 and is kept only when it is 1, 2 or 3, so "5" becomes 1. Values that are
     * absent or empty leave the previous globals unchanged.
     */
    private fun initGeofenceSetting(dataJson: JSONObject) {

        var GfMethod = 1
        var GeofenceDataReady = false

        if (dataJson.has("geo_fencing")) {
            val geoFencingBool = dataJson.getString("geo_fencing")
            val geoFencingValue = if (geoFencingBool.isNotEmpty()) {
                Integer.parseInt(dataJson.getString("geo_fencing"))
            } else {
                1
            }
            GfMethod = geoFencingValue
        }
        if (dataJson.has("geo_fencing_info")) {
            val geoFenceInfoJsonObject = dataJson.getJSONObject("geo_fencing_info")

            // get longitude check empty
            if (geoFenceInfoJsonObject.has("longitude")) {
                val longitudeStr = geoFenceInfoJsonObject.getString("longitude")
                if (longitudeStr.isNotEmpty()) {
                    GlobalInfo.sGeoFencingLong = java.lang.Float.parseFloat(geoFenceInfoJsonObject.getString("longitude"))
                    // Readiness becomes true only with a non-empty longitude and then falls back
                    // to false if latitude or radius is absent or empty. Example: longitude
                    // "121.5", latitude "" and radius "100" update longitude and radius but leave
                    // the data not ready.
                    GeofenceDataReady = true
                }
            }

            // get latitude check empty
            if (geoFenceInfoJsonObject.has("latitude")) {
                val latitudeStr = geoFenceInfoJsonObject.getString("latitude")
                if (latitudeStr.isNotEmpty()) {
                    GlobalInfo.sGeoFencingLat = java.lang.Float.parseFloat(geoFenceInfoJsonObject.getString("latitude"))
                } else {
                    GeofenceDataReady = false
                }
            } else {
                GeofenceDataReady = false
            }

            // get radius check empty
            if (geoFenceInfoJsonObject.has("radius")) {
                val radiusStr = geoFenceInfoJsonObject.getString("radius")
                if (radiusStr.isNotEmpty()) {
                    GlobalInfo.sGeoFencingRadius = java.lang.Float.parseFloat(geoFenceInfoJsonObject.getString("radius"))
                } else {
                    GeofenceDataReady = false
                }
            } else {
                GeofenceDataReady = false
            }
        }

        if (GfMethod == 1 || GfMethod == 2 || GfMethod == 3) {
            GlobalInfo.sGeofencingMethod = GfMethod
        } else {
            GlobalInfo.sGeofencingMethod = 1
        }

        GlobalInfo.sGeofencingDataReady = GeofenceDataReady
    }

    /**
     * Sends an explicit CLEAR_CONFIGS broadcast to the mode widget provider and then to the scene
     * widget provider; a null context throws at the !!.
     */
    private fun notifyWidgetsForConfigChanged(context: Context?) {
        val SceneIntent = Intent(context, SceneAppWidgetProvider::class.java)
        val ModeIntent = Intent(context, ModeAppWidgetProvider::class.java)
        val mList: List<Intent> = listOf(ModeIntent, SceneIntent)
        for (it in mList) {
            it.action = "android.appwidget.action.CLEAR_CONFIGS"
            context!!.sendBroadcast(it)
        }
    }

    /**
     * Handles the return from the overlay settings screen. If permission is now granted and the
     * dialog is still up, it dismisses it and, on Android 13 and later, makes the notification
     * request that onResume skipped. If permission is still missing, the dialog stays.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.PERMISSION_REQUEST_ACTION_MANAGE_OVERLAY) {
            if (Settings.canDrawOverlays(requireContext())
            ) {    //check again
                if (mDialog.isShowing) {
                    mDialog.dismiss()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        checkNotificationPermission()
                    }
                }
            }
        }
    }
}
