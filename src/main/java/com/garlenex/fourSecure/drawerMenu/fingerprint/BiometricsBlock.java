/*
 * Keeps a biometric-login toggle in step with stored preferences. init first reads the current
 * binding through checkBioBinding and sets the toggle before attaching its listener. Every later
 * change of the toggle, whether from the user or from code, writes GlobalInfo's bio flag and then
 * binds or unbinds through setLoginWithFingerprint or setLoginWithoutFingerprint. The button does
 * not bind anything itself. It warns, asks for confirmation (OK then ticks the toggle), or unticks
 * the toggle. isBindBiometrics carries the button's choice into the dialog.
 */
package com.garlenex.fourSecure.drawerMenu.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.StringChiperExtKt;
import com.garlenex.fourSecure.login.biometric.BiometricUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Objects;

/**
 * The biometric-login block (userinfo_biometrics_block with its toggle and button) of the user
 * info screen and of the fingerprint screen: shows whether login with biometrics is bound to the
 * last logged-in user and binds or unbinds it in the stored preferences.
 */
public class BiometricsBlock {
    /**
     * Supplies the context, activity and strings for every step, so the block must only be used
     * while the fragment is attached.
     */
    private final Fragment mHost;

    public BiometricsBlock(Fragment host) {
        mHost = host;
    }

    private SwitchCompat mLoginStatusToggle;
    /**
     * Set by checkBioBinding and by the button. showWarningDialog reads it to decide whether
     * Cancel is shown and whether OK ticks the toggle.
     */
    private Boolean isBindBiometrics = false;
    /**
     * Maps user name to password. It is serialized with Gson, encrypted and stored as the
     * fingerprint map. Binding adds to it and unbinding clears it.
     */
    private HashMap<String, String> mSaveBindingFPMap = new HashMap<>();

    public void init(View view) {
        RelativeLayout bioBlock = view.findViewById(R.id.userinfo_biometrics_block);
        mLoginStatusToggle = view.findViewById(R.id.userinfo_login_toggle);
        Button loginStatusButton = view.findViewById(R.id.userinfo_login_button);

        bioBlock.setVisibility(View.VISIBLE);

        // The state is set before the listener is attached, so restoring it does not rewrite any
        // preferences.
        mLoginStatusToggle.setChecked(checkBioBinding());

        mLoginStatusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                // setChecked calls from the button and the dialog also arrive here, so they rebind
                // or unbind just as a tap does.
                if (isChecked) {
                    GlobalInfo.INSTANCE.setSBioActivated("1");
                    setLoginWithFingerprint();
                } else {
                    GlobalInfo.INSTANCE.setSBioActivated("0");
                    setLoginWithoutFingerprint();
                }
            }
        });

        loginStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userID = StringChiperExtKt.decryptedWithAES128(new SharedPreferencesHelper(mHost.getContext()).getFingerprintBindingUser(""));
                String userName = StringChiperExtKt.decryptedWithAES128(new SharedPreferencesHelper(mHost.getContext()).getLastLoginUserName(""));

                // After this, userID is never null. userName can still be null, and then equals is
                // simply false.
                if (userID == null) userID = "";

                // Not enrolled: not-registered warning. Bound to a different, non-empty user:
                // linked warning, with isBindBiometrics unchanged. Toggle off: confirmation, whose
                // OK binds. Toggle on: unbind at once. For example, a binding to user A with user
                // B as last login gives the linked warning.
                if (BiometricUtil.INSTANCE.hasBiometricEnrolled(mHost.getContext())) {
                    if (!userID.equals(userName) && !userID.equals("")) {
                        showWarningDialog(mHost.getString(R.string.v2_mg_bio_info_linked));
                    } else if (!mLoginStatusToggle.isChecked()) {
                        isBindBiometrics = true;
                        showWarningDialog(mHost.getString(R.string.v2_mg_bio_enable_remember_me_automatically));
                    } else {
                        isBindBiometrics = false;
                        // Unticking fires the listener, which clears the binding.
                        mLoginStatusToggle.setChecked(false);
                    }
                } else {
                    showWarningDialog(mHost.getString(R.string.v2_mg_bio_info_not_registered));
                }
            }
        });
    }

    /**
     * Returns true only when the stored login type is fingerprint, the binding user equals the
     * last-login user, and biometrics are enrolled. It also changes state: without enrolled
     * biometrics it unbinds first, so the login type read below is already EDITTEXT and the result
     * is false.
     */
    private Boolean checkBioBinding() {
        boolean isHasBiometricEnrolled = BiometricUtil.INSTANCE.hasBiometricEnrolled(mHost.getContext()); //Fingerprints available
        
        if (!isHasBiometricEnrolled) {
            GlobalInfo.INSTANCE.setSBioActivated("0");
            setLoginWithoutFingerprint();
        }

        String bindUserId = StringChiperExtKt.decryptedWithAES128(new SharedPreferencesHelper(mHost.getContext()).getFingerprintBindingUser(""));
        String userName = StringChiperExtKt.decryptedWithAES128(new SharedPreferencesHelper(mHost.getContext()).getLastLoginUserName(""));
        
        // An unset login type reads as LOGIN_FROM_EDITTEXT.
        int loginType = new SharedPreferencesHelper(mHost.getContext()).getLoginType(Constants.LOGIN_FROM_EDITTEXT);
        
        if (bindUserId == null) bindUserId = "";
        
        isBindBiometrics = bindUserId.equals(userName);


        if (loginType == Constants.LOGIN_FROM_FINGERPRINT && isBindBiometrics && isHasBiometricEnrolled) {
            GlobalInfo.INSTANCE.setSBioActivated("1");
        }
        return loginType == Constants.LOGIN_FROM_FINGERPRINT && isBindBiometrics && isHasBiometricEnrolled;
    }

    /**
     * Reads the last-login name and password, turning nulls into empty strings. If either is
     * empty, nothing is stored and the toggle stays on without a binding. Otherwise it stores the
     * encrypted one-entry JSON map, the remembered-user and bio-active flags, the fingerprint
     * login type, and the encrypted user name as binding user.
     */
    private void setLoginWithFingerprint() {
        String username = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(mHost.getContext()).getLastLoginUserName("")), "");
        String userName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(mHost.getContext()).getLastLoginUserName("")), "");
        String password = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(mHost.getContext()).getPassword("")), "");

        if (!userName.isEmpty() && !password.isEmpty()) {
            mSaveBindingFPMap.put(userName, password);

            String json = new Gson().toJson(mSaveBindingFPMap);
            // The editor writes to a separate preferences file named by GlobalInfo's key. Only its
            // entries wait for apply below; the SharedPreferencesHelper writes happen on their
            // own.
            SharedPreferences sharedpreferences = mHost.getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            new SharedPreferencesHelper(mHost.getContext()).putIsUserRemembered(true);
            new SharedPreferencesHelper(mHost.getContext()).putFingerprintMap(Objects.toString(AES128Chiper.Companion.encrypt(json), ""));
            editor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true);

            new SharedPreferencesHelper(mHost.getContext()).putLoginType(Constants.LOGIN_FROM_FINGERPRINT);
            new SharedPreferencesHelper(mHost.getContext()).putFingerprintBindingUser(Objects.toString(AES128Chiper.Companion.encrypt(username), ""));
            editor.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true);
            
            new SharedPreferencesHelper(mHost.getContext()).putIsBioLoginActived(true);

            editor.apply();
        }

    }

    /**
     * Always resets the login type to EDITTEXT, stores an encrypted "{}" map and clears the
     * bio-active flag. The binding user is cleared only when it matches the last-login user, so
     * another user's binding stays.
     */
    private void setLoginWithoutFingerprint() {
        String userName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(mHost.getContext()).getLastLoginUserName("")), "");
        String bindingUserName = StringChiperExtKt.decryptedWithAES128(new SharedPreferencesHelper(mHost.getContext()).getFingerprintBindingUser(""));
        if (bindingUserName == null) bindingUserName = "";

        mSaveBindingFPMap.clear();
        String json = new Gson().toJson(mSaveBindingFPMap);
        SharedPreferences sharedpreferences = mHost.getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        new SharedPreferencesHelper(mHost.getContext()).putLoginType(Constants.LOGIN_FROM_EDITTEXT);
        new SharedPreferencesHelper(mHost.getContext()).putFingerprintMap(Objects.toString(AES128Chiper.Companion.encrypt(json), ""));
        editor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true);
        if (bindingUserName.equals(userName)) {
            // The binding is overwritten with an encrypted empty string, not removed, both through
            // the helper and in the editor's file.
            new SharedPreferencesHelper(mHost.getContext()).putFingerprintBindingUser(Objects.toString(AES128Chiper.Companion.encrypt(""), ""));
            editor.putString(Constants.Secure.getSharedPreKeyFingerprintBindingUserID(), Objects.toString(AES128Chiper.Companion.encrypt(""), ""));
            editor.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true);
        }
        
        new SharedPreferencesHelper(mHost.getContext()).putIsBioLoginActived(false);

        editor.apply();
    }

    /**
     * Holds the dialog shown most recently. The button handlers dismiss whatever this field refers
     * to when they run.
     */
    private Dialog mDialog;
    private void showWarningDialog(String warningMsg) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mHost.getActivity());
        View content = mHost.getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_warning_message, null);

        mBuilder.setView(content);

        //get Buttons
        View okBtn = content.findViewById(R.id.ok_button);
        View cancelBtn = content.findViewById(R.id.cancel_button);
        View cancelBtnSeparator = content.findViewById(R.id.separator_cancel);

        //get Labels
        TextView titleLabel = content.findViewById(R.id.title);
        View titleSeparatorLabel = content.findViewById(R.id.separator_title);
        TextView warningMgLabel = content.findViewById(R.id.text2);

        titleLabel.setVisibility(View.GONE);
        titleSeparatorLabel.setVisibility(View.GONE);

        //set warning message
        warningMgLabel.setText(warningMsg);

        //if bind biometrics , show NegativeButton
        if (isBindBiometrics) {
            // Cancel is made visible only for the bind confirmation. Otherwise it keeps the
            // layout's visibility, while the separator is always shown.
            cancelBtn.setVisibility(View.VISIBLE);
        }
        cancelBtnSeparator.setVisibility(View.VISIBLE);

        //NegativeButton onClickListener
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        //PositiveButton onClickListener
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBindBiometrics) {
                    // Ticking the toggle fires its listener, which sets the bio flag to "1" and
                    // calls setLoginWithFingerprint. OK on the plain warnings only closes the
                    // dialog.
                    mLoginStatusToggle.setChecked(true);
                }
                mDialog.dismiss();
            }
        });

        // Create and display dialog
        mDialog = mBuilder.create();
        mDialog.show();
    }
}
