/*
 * Shows a form for changing the signed-in account's password, checks the input on the device,
 * sends it to the server, and then holds the user in a dialog that ends in logout. A confirm click
 * runs isValid, then doUpdateUserPassword, which builds the JSON body and calls sendRESTCommand
 * with two static nested listeners. The listeners receive the fragment as a CommandFragment and
 * cast it back to reach its private fields. On success, the remembered-user flag and the
 * bio-activated value pick one of three dialogs. The "Yes" choices rewrite a stored AES-encrypted
 * JSON map with the new password before logging out.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.ErrorHandler;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.StringChiperExtKt;
import com.garlenex.fourSecure.helpers.StringEncodingExtKt;
import com.garlenex.fourSecure.helpers.StringHashingExtKt;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.EncodeType;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends CommandFragment {
    private EditText mCurrentPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private TextView mWrongPassowordViewText;
    private Button mConfirmButton;
    /**
     * Set once in the constructor from the global login identity. It decides both the REST command
     * and the JSON field names in doUpdateUserPassword.
     */
    private boolean isInstaller;

    public ChangePasswordFragment() {
        super();
        isInstaller = GlobalInfo.INSTANCE.getSLoginIdentity() == Constants.LOGIN_IDENTITY_INSTALLER;
    }

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        initEditTextFields(view);

        mWrongPassowordViewText = view.findViewById(R.id.wrong_password_reminder_text_view);
        mConfirmButton = view.findViewById(R.id.account_password_save_button);
        // The button stays enabled, so every click runs isValid, which shows its own message when
        // a check fails.
        mConfirmButton.setEnabled(true);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isValid()) {
                    doUpdateUserPassword();
                }
            }
        });

        Button cancelBtn = view.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrentActivity();
            }
        });

        return view;
    }

    private void initEditTextFields(View view) {
        mCurrentPasswordEditText = view.findViewById(R.id.account_current_password_editText);
        mNewPasswordEditText = view.findViewById(R.id.account_new_password_editText);
        mConfirmPasswordEditText = view.findViewById(R.id.account_confirm_password_editText);
    }

    /**
     * Resets all three tints and hides the reminder first, so an earlier error never lingers. The
     * checks then run in order and stop at the first failure, so only one message shows. Example:
     * current "abc" and new "   " gives a trimmed empty new field, so only the new field turns red
     * with the required message.
     */
    private Boolean isValid() {
        tintWidget(mCurrentPasswordEditText, R.color.general_edittext_tint);
        tintWidget(mNewPasswordEditText, R.color.general_edittext_tint);
        tintWidget(mConfirmPasswordEditText, R.color.general_edittext_tint);
        mWrongPassowordViewText.setVisibility(View.GONE);
        if (mCurrentPasswordEditText.getText().toString().trim().isEmpty()) {
            tintWidget(mCurrentPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_required_pw);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
            return false;
        }

        if (mNewPasswordEditText.getText().toString().trim().isEmpty()) {
            tintWidget(mNewPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_required_pw);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
            return false;
        }

        // The length check uses the untrimmed text, so " 1234 " counts as 6 characters against the
        // flavor's newUserDigits minimum.
        if (mNewPasswordEditText.getText().toString().length() < FlavorFactory.getFlavorInstance().newUserDigits()) {
            tintWidget(mNewPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_account_pw_too_short);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
            return false;
        }

        // New and confirm must match exactly, including case and spaces; on mismatch both fields
        // are tinted.
        if (!mNewPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())){
            tintWidget(mNewPasswordEditText, R.color.wrongPW);
            tintWidget(mConfirmPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_confirm_password_failed);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
            return false;
        }

        return  true;
    }

    /**
     * Disables the confirm button when any field is empty or the new and confirm texts differ;
     * otherwise it enables it.
     */
    private void resetLoginButtonEnabledState() {
        if (mCurrentPasswordEditText.getText().toString().length() == 0
            || mNewPasswordEditText.getText().toString().length() == 0
                || mConfirmPasswordEditText.getText().toString().length() == 0
                || !mNewPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())) {
            mConfirmButton.setEnabled(false);
        } else {
            mConfirmButton.setEnabled(true);
        }
    }

    /**
     * Clears all three fields, tints them red and shows the reminder with whatever text it
     * currently holds.
     */
    private void showWrongPasswordReminder() {
        mCurrentPasswordEditText.setText("");
        mNewPasswordEditText.setText("");
        mConfirmPasswordEditText.setText("");
        tintWidget(mCurrentPasswordEditText, R.color.wrongPW);
        tintWidget(mNewPasswordEditText, R.color.wrongPW);
        tintWidget(mConfirmPasswordEditText, R.color.wrongPW);
        mWrongPassowordViewText.setVisibility(View.VISIBLE);
    }

    /**
     * Static, so it keeps no implicit outer reference. It works on the fragment passed to
     * onResponseExecute, and the nested class can read that fragment's private fields after the
     * cast.
     */
    private static class UserPasswordResponseListener extends VolleyResponseListener {

        public UserPasswordResponseListener(CommandFragment reference, boolean showMessageBox) {
            super(reference, showMessageBox);
        }

        @Override
        public void onResponseExecute(JSONObject response, final CommandFragment referenceFragment) {
            // True takes the success path; false falls to the else branch, which blames the
            // current password.
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                // Hides the keyboard before the dialog appears over the form.
                InputMethodManager imm = (InputMethodManager) referenceFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(referenceFragment.getView().getWindowToken(), 0);

                LogUtils.INSTANCE.d("climax.4secure", "password changed successfully");

                SharedPreferencesHelper spUtil = new SharedPreferencesHelper(referenceFragment.getContext());
                // Despite the local name, this is the remembered-user flag, read with a default of
                // false.
                boolean isBioEnabled = spUtil.getIsUserRemembered(false);
                // Only the exact string "1" counts as bio login being active in the branches
                // below.
                String isbioLoginActive = GlobalInfo.INSTANCE.getSBioActivated();

                AlertDialog.Builder mBuilder;
                mBuilder = new AlertDialog.Builder(referenceFragment.getContext());
                View mView = LayoutInflater.from(referenceFragment.getContext()).inflate(R.layout.dialog_warning_message, null);

                mBuilder.setView(mView);

                final AlertDialog dialog = mBuilder.create();
                Button mConfirmButton = mView.findViewById(R.id.ok_button);
                Button mCancelButton = mView.findViewById(R.id.cancel_button);
                View mSeparatorCancel = mView.findViewById(R.id.separator_cancel);
                TextView mTitleText = mView.findViewById(R.id.title);
                TextView mDetailText = mView.findViewById(R.id.text2);
                View mSeparatorTitle = mView.findViewById(R.id.separator_title);



                // Three cases: remembered but bio not "1" offers to update the saved credential
                // map; remembered with bio "1" offers to update the fingerprint map; otherwise it
                // only asks the user to log in again. Each listener set here ends in logout.
                if (isBioEnabled && !isbioLoginActive.equals("1")) {
                    mTitleText.setVisibility(View.GONE);
                    mSeparatorTitle.setVisibility(View.GONE);
                    mDetailText.setText(R.string.v2_mg_pw_changed_require_bio_disabled);
                    mCancelButton.setVisibility(View.VISIBLE);
                    mCancelButton.setText(R.string.v2_no);
                    mSeparatorCancel.setVisibility(View.VISIBLE);
                    mConfirmButton.setText(R.string.v2_yes);

                    mConfirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) referenceFragment;

                            String decryptedCredentialMapString = "";

                            // The credential map is stored as encrypted JSON mapping user name to
                            // password; it is decrypted and then parsed by Gson into a HashMap.
                            decryptedCredentialMapString = StringChiperExtKt.decryptedWithAES128(new SharedPreferencesHelper(referenceFragment.getContext()).getCredentialMap(""));

                            Gson gson = new Gson();
                            HashMap<String, String> credentialMap = gson.fromJson(decryptedCredentialMapString, HashMap.class);


                            // The key is the last login user name, which is also stored encrypted
                            // and is decrypted the same way.
                            String decryptedUsername = StringChiperExtKt.decryptedWithAES128(new SharedPreferencesHelper(changePasswordFragment.getContext()).getLastLoginUserName(""));

                            // The new password is read from the field at click time, so the stored
                            // entry gets exactly what was validated and sent.
                            credentialMap.put(decryptedUsername, changePasswordFragment.mNewPasswordEditText.getText().toString());

                            String decryptedCredentialMapStringCHanged = gson.toJson(credentialMap);


                            SharedPreferences preferences = changePasswordFragment.getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Re-encrypts the updated JSON. Objects.toString stores "" if encrypt
                            // returns null.
                            new SharedPreferencesHelper(changePasswordFragment.getContext()).putCredentialMap(Objects.toString(AES128Chiper.Companion.encrypt(decryptedCredentialMapStringCHanged), ""));
                            // This flag goes to the preferences file named by the GlobalInfo key,
                            // not through SharedPreferencesHelper.
                            editor.putBoolean(Constants.Secure.getSharedPrefKeyUserName() + "_isEncrypted", true);
                            editor.apply();


                            UIHelper.INSTANCE.logout((SingleFragmentActivity) changePasswordFragment.getActivity(), null);
                        }
                    });

                    mCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining only logs out; the stored credential map keeps the old
                            // password.
                            UIHelper.INSTANCE.logout((SingleFragmentActivity) referenceFragment.getActivity(), null);
                        }
                    });

                } else if (isBioEnabled) {
                    mTitleText.setVisibility(View.GONE);
                    mSeparatorTitle.setVisibility(View.GONE);
                    mDetailText.setText(R.string.v2_mg_pw_changed_require_confirm);
                    mCancelButton.setVisibility(View.VISIBLE);
                    mCancelButton.setText(R.string.v2_no);
                    mSeparatorCancel.setVisibility(View.VISIBLE);
                    mConfirmButton.setText(R.string.v2_yes);

                    mConfirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) referenceFragment;

                            String decryptedFingerprintMapString = "";
                            // Same steps as the credential case, but on the fingerprint map, keyed
                            // by the decrypted fingerprint binding user.
                            decryptedFingerprintMapString = StringChiperExtKt.decryptedWithAES128(new SharedPreferencesHelper(referenceFragment.getContext()).getFingerprintMap(""));
                            Gson gson = new Gson();
                            HashMap<String, String> fingerprintMap = gson.fromJson(decryptedFingerprintMapString, HashMap.class);

                            String decryptedUsername = StringChiperExtKt.decryptedWithAES128(new SharedPreferencesHelper(changePasswordFragment.getContext()).getFingerprintBindingUser(""));
                            fingerprintMap.put(decryptedUsername, changePasswordFragment.mNewPasswordEditText.getText().toString());

                            String decryptedFingerprintMapStringCHanged = gson.toJson(fingerprintMap);


                            SharedPreferences preferences = changePasswordFragment.getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Writes the re-encrypted fingerprint map back; as above, a null
                            // encrypt result is stored as "".
                            new SharedPreferencesHelper(changePasswordFragment.getContext()).putFingerprintMap(Objects.toString(AES128Chiper.Companion.encrypt(decryptedFingerprintMapStringCHanged), ""));
                            editor.putBoolean(Constants.Secure.getSharedPrefKeyUserName() + "_isEncrypted", true);
                            editor.apply();



                            UIHelper.INSTANCE.logout((SingleFragmentActivity) changePasswordFragment.getActivity(), null);
                        }
                    });

                    mCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences preferences = referenceFragment.getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Declining in the bio case turns off both the remembered-user and
                            // bio-login flags before the stored data is cleared.
                            new SharedPreferencesHelper(referenceFragment.getContext()).putIsUserRemembered(false);
                            new SharedPreferencesHelper(referenceFragment.getContext()).putIsBioLoginActived(false);

                            HashMap<String, String> credentialMap = new HashMap<String, String>();
                            Gson gson = new Gson();
                            // Gson writes an empty HashMap as "{}", so the stored credential map
                            // becomes an encrypted empty object, not an absent value.
                            String decryptedCredentialMapString = gson.toJson(credentialMap);

                            new SharedPreferencesHelper(referenceFragment.getContext()).putCredentialMap(Objects.toString(AES128Chiper.Companion.encrypt(decryptedCredentialMapString), ""));
                            editor.putBoolean(Constants.Secure.getSharedPrefKeyUserName() + "_isEncrypted", true);
                            editor.apply();
                            // Resets the in-memory bio flag and stores an encrypted empty binding
                            // user, so the next login starts without bio binding.
                            GlobalInfo.INSTANCE.setSBioActivated("0");
                            new SharedPreferencesHelper(referenceFragment.getContext()).putFingerprintBindingUser(Objects.toString(AES128Chiper.Companion.encrypt(""), ""));

                            UIHelper.INSTANCE.logout((SingleFragmentActivity) referenceFragment.getActivity(), null);
                        }
                    });
                } else {
                    mTitleText.setVisibility(View.GONE);
                    mSeparatorTitle.setVisibility(View.GONE);
                    // Here only the confirm button gets a listener, and it logs out.
                    mDetailText.setText(R.string.v2_mg_pw_changed_require_login);
                    mSeparatorCancel.setVisibility(View.VISIBLE);

                    mConfirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIHelper.INSTANCE.logout((SingleFragmentActivity) referenceFragment.getActivity(), null);
                        }
                    });
                }

                // With both cancel paths off, the user can leave the dialog only through its
                // buttons.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                // Registers the dialog in the fragment's dialog list before showing it.
                referenceFragment.getMDialogs().add(dialog);
                dialog.show();
            } else {
                // Server rejection: the current password field turns red, the other two go back to
                // the normal tint, and the wrong-password message shows.
                ChangePasswordFragment passwordDialogFragment = (ChangePasswordFragment) referenceFragment;
                passwordDialogFragment.tintWidget(passwordDialogFragment.mCurrentPasswordEditText, R.color.wrongPW);
                passwordDialogFragment.tintWidget(passwordDialogFragment.mConfirmPasswordEditText, R.color.general_edittext_tint);
                passwordDialogFragment.tintWidget(passwordDialogFragment.mNewPasswordEditText, R.color.general_edittext_tint);
                passwordDialogFragment.mWrongPassowordViewText.setText(R.string.v2_mg_pw_wrong);
                passwordDialogFragment.mWrongPassowordViewText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static like the response listener; it receives the fragment on each error and casts it to
     * reach the private views.
     */
    private static class UserPasswordErrorListener extends VolleyErrorListener {

        public UserPasswordErrorListener(CommandFragment reference, boolean showMessageBox, String command) {
            super(reference, showMessageBox, command);
        }

        @Override
        public void onErrorExecute(VolleyError error, final CommandFragment referenceFragment) {
            ChangePasswordFragment passwordDialogFragment = (ChangePasswordFragment) referenceFragment;
            // ErrorHandler turns the VolleyError into a code and a message. Code "011" also tints
            // the current password field, and the message is shown for every code.
            ErrorHandler.ErrorResponse errorResponse = ErrorHandler.INSTANCE.getErrorResponse(error, null);
            if (errorResponse.getCode().equals("011")) {
                passwordDialogFragment.tintWidget(passwordDialogFragment.mCurrentPasswordEditText, R.color.wrongPW);
            }
            passwordDialogFragment.mWrongPassowordViewText.setText(errorResponse.getMessage());
            passwordDialogFragment.mWrongPassowordViewText.setVisibility(View.VISIBLE);
        }
    }

    private void doUpdateUserPassword() {
        // Installers post to the installer-info command with plain fields; other users post to the
        // user-password command, and their values may be encoded.
        String command = isInstaller ? HomePortalCommands.INSTANCE.getINSTALLER_INFO_POST() : HomePortalCommands.INSTANCE.getUSER_PASSWORD();

        JSONObject obj = new JSONObject();
        String oldPassword = mCurrentPasswordEditText.getText().toString();
        String newPassword = mNewPasswordEditText.getText().toString();
        String confirmPassword = mConfirmPasswordEditText.getText().toString();
        // The flavor's encode type is read here but used only in the non-installer branch.
        EncodeType encodeType = FlavorFactory.getFlavorInstance().getEncodeType();

        try {
            if (isInstaller) {
                obj.put("current_passwd", oldPassword);
                obj.put("new_passwd", newPassword);
                obj.put("confirm_passwd", confirmPassword);
            } else {
                // User passwords are sent encoded as the flavor requires
                switch (encodeType) {
                    case Base64: {
                        // Base64: the marker is the type's own string, and each of the three
                        // values is encoded; a null result becomes "".
                        obj.put("pw_encrypted", encodeType.getType());
                        String oldPasswordBase64 = StringEncodingExtKt.base64Encoded(oldPassword);
                        oldPassword = oldPasswordBase64 != null ? oldPasswordBase64 : "";

                        String newPasswordBase64 = StringEncodingExtKt.base64Encoded(newPassword);
                        newPassword = newPasswordBase64 != null ? newPasswordBase64 : "";

                        String confirmPasswordBase64 = StringEncodingExtKt.base64Encoded(confirmPassword);
                        confirmPassword = confirmPasswordBase64 != null ? confirmPasswordBase64 : "";

                        break;
                    }
                    case MD5: {
                        // MD5: the marker is the literal "hashed", and all three values are
                        // hashed, with null giving "".
                        obj.put("pw_encrypted", "hashed");

                        String oldPasswordMD5 = StringHashingExtKt.md5Hashed(oldPassword);
                        oldPassword = oldPasswordMD5 != null ? oldPasswordMD5 : "";

                        String newPasswordMD5 = StringHashingExtKt.md5Hashed(newPassword);
                        newPassword = newPasswordMD5 != null ? newPasswordMD5 : "";

                        String confirmPasswordMD5 = StringHashingExtKt.md5Hashed(confirmPassword);
                        confirmPassword = confirmPasswordMD5 != null ? confirmPasswordMD5 : "";
                        break;
                    }
                    // Any other encode type sends the raw passwords and adds no pw_encrypted key.
                    default:
                        break;
                }

                // The old password goes under "passwd" here, while the installer branch uses
                // "current_passwd".
                obj.put("passwd", oldPassword);
                obj.put("new_passwd", newPassword);
                obj.put("confirm_passwd", confirmPassword);
            }
        } catch (JSONException e) {
            // A JSONException is only logged, and the request below is still sent with whatever
            // fields were already added.
            Helper.logExecptionStackTrace(e);
        }

        // Sends with the session token from GlobalInfo; both listeners get this fragment and a
        // true showMessageBox.
        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                obj,
                new UserPasswordResponseListener(this, true),
                new UserPasswordErrorListener(this, true, command),
                true,
                null);
    }

    /**
     * Tints the background drawable in place. mutate() gives this view its own drawable state, so
     * the tint does not carry over to other views sharing the same background resource.
     */
    public void tintWidget(View view, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(view.getBackground());
        DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(getContext(), color));
        view.setBackground(wrappedDrawable);
    }
}
