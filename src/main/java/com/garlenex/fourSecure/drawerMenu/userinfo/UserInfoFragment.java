/*
 * Shows and edits the signed-in user's profile (ID, name, email, phone, avatar, date format) and,
 * for master users, the panel's time zone, location and the other accounts on the panel.
 * onCreateView fills the views from the user info cached in GlobalInfo, and onResume then
 * refreshes from the server: installers through the installer info request, everyone else through
 * the panel account request. Every edit (adding, linking, editing or deleting an account, changing
 * email or date format, uploading an avatar) sends one REST request, and its success listener
 * fetches the list or info again so the screen follows the server. Time zone and location edits
 * first query the panel mode and go ahead only when no entry is in "arm" or "home" mode. The
 * static listener classes get the fragment as a CommandFragment argument and cast it back to reach
 * its fields.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.DataPart;
import com.garlenex.fourSecure.command.ErrorHandler;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyMultipartRequest;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.command.VolleySingleton;
import com.garlenex.fourSecure.drawerMenu.ChangePasswordActivity;
import com.garlenex.fourSecure.drawerMenu.CodeDialogManager;
import com.garlenex.fourSecure.drawerMenu.service.ServicePaymentActivity;
import com.garlenex.fourSecure.drawerMenu.fingerprint.BiometricsBlock;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.CircleTransform;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.StateHelper;
import com.garlenex.fourSecure.helpers.StringChiperExtKt;
import com.garlenex.fourSecure.helpers.StringEncodingExtKt;
import com.garlenex.fourSecure.helpers.StringHashingExtKt;
import com.garlenex.fourSecure.helpers.StringValidationExtKt;
import com.garlenex.fourSecure.helpers.TimeZoneHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.helpers.validation.ValidationException;
import com.garlenex.fourSecure.helpers.validation.ValidatorType;
import com.garlenex.fourSecure.login.LoginCaptchaActivity;
import com.garlenex.fourSecure.login.biometric.BiometricUtil;
import com.garlenex.fourSecure.models.EncodeType;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members inherited from CommandFragment rather than declared here: sendRESTCommand,
 * startNewActivity, getMDialogs and mTagString. Most requests below go through sendRESTCommand
 * with a listener pair, and dialogs are added to getMDialogs so the base class can track them.
 */
public class UserInfoFragment extends CommandFragment {

    /**
     * Log tag used when an input-validation exception is caught in the add, link, edit and email
     * dialogs.
     */
    private static final String TAG = UserInfoFragment.class.getName();

    /**
     * Intent extra read from the hosting activity on the first layout pass to show the avatar. An
     * empty value is turned into null before it reaches Picasso.
     */
    public static final String EXTRA_KEY_AVATAR_URL = "avatar_url";

    private final int NEW_USER_DIGITS = 0;

    private TextView mUseridTextView;
    private TextView mNameTextView;
    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private LinearLayout mSlaveAccountsBlock;
    private TextView mPhoneTextView;
    private ImageView mCameraImageView;
    private ImageView mAddUserButton;
    private ImageView mDeleteUserButton;
    private View mAccountsHeader;
    private View mAccountsSeparator;
    private View mNameBlock;
    private ImageView mAvatarImageView;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY_PICTURE = 2;
    private Spinner mDateFormatSpinner;
    private EditText mUpdateCurrentUserEmailEditText;
    private EditText mNewUserPasswordEditText;
    private EditText mNewUseridEditText;
    private EditText mNewUserEmailEditText;
    /**
     * Upper bound on account rows. It stays 0 until a panel account response arrives with the
     * account limit feature on, and is then set to the server's accountListMaxLimit plus one.
     */
    private int mAccountLimit = 0;

    /**
     * Holds the last picture after scaleBitmap has resized it; the same bitmap is handed to
     * uploadImage.
     */
    private Bitmap mAvatarBitmap = null;

    /**
     * Set once in the constructor. It chooses between the installer and ordinary-user endpoints
     * and JSON keys across uploads, email updates and refreshes.
     */
    private Boolean isInstaller = false; //Distinguish Whether the account is installer or not

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    /**
     * Reads the login identity from GlobalInfo only at construction, so a later change of identity
     * does not reach an instance that already exists.
     */
    public UserInfoFragment() {
        if(GlobalInfo.INSTANCE.getSLoginIdentity() == Constants.LOGIN_IDENTITY_INSTALLER) {
            isInstaller = true;
        } else {
            isInstaller = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);

        // The avatar, subscription and biometrics blocks exist only when single-panel mode is off.
        // In single-panel mode mAvatarImageView stays null, and both callers of
        // updateUserInfoViews check this same flag before they use it.
        if (FlavorFactory.getFlavorInstance().isEnableSinglePanel() == false) {
            view.findViewById(R.id.avatar_block).setVisibility(View.VISIBLE);
            mAvatarImageView = view.findViewById(R.id.avatar_imageView);
            // Waits for the first layout because the Picasso resize below needs the view's real
            // width and height, which are 0 before layout. The listener removes itself at once, so
            // the initial load runs only one time.
            mAvatarImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            mAvatarImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Picasso refuses an empty path, so "" is mapped to null, which shows
                            // the placeholder drawable. The error drawable covers a URL that fails
                            // to load.
                            final String avatarUrl = getActivity().getIntent().getStringExtra(EXTRA_KEY_AVATAR_URL);
                            Picasso.with(getContext())
                                    .load("".equals(avatarUrl) ? null : avatarUrl)
                                    .placeholder(R.drawable.icon_group_no_pic)
                                    .error(R.drawable.icon_group_no_pic)
                                    .centerCrop()
                                    .transform(new CircleTransform())
                                    .resize(mAvatarImageView.getWidth(), mAvatarImageView.getHeight())
                                    .into(mAvatarImageView);
                        }
                    });

            // The billing list is requested only when in-app purchase is on and at least one
            // master panel is known; the view is passed so the response can fill the subscription
            // block.
            if (FlavorFactory.getFlavorInstance().isEnableInAppPurchase() && GlobalInfo.INSTANCE.getSMasterPanelCount() > 0) {
                doGetBillingList(view);
            }
            
            if (FlavorFactory.getFlavorInstance().isShowFingerprint()) {
                new BiometricsBlock(this).init(view);
            }
        }

        // These lookups must come before setupCameraButton and initUserInfoBlock, which attach
        // listeners to and write into these fields.
        mUseridTextView = view.findViewById(R.id.userid_text_view);
        mNameTextView = view.findViewById(R.id.name_text_view);
        mEmailTextView = view.findViewById(R.id.email_textview);
        mPasswordTextView = view.findViewById(R.id.password_textview);
        mSlaveAccountsBlock = view.findViewById(R.id.slave_accounts);
        mPhoneTextView = view.findViewById(R.id.phone_textview);
        mCameraImageView = view.findViewById(R.id.change_avatar_image_view);
        setupCameraButton();


        // Only master users get the panel info block. For other users mTimeZoneTextView and
        // mPanelLocationTextView stay null, and the account list response checks for that before
        // writing time zone or location text.
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            initPanelInfoBlock(view);
        }

        initUserInfoBlock(view);

        // initAccountList assigns mAccountsHeader and mAccountsSeparator; the single-panel block
        // below reads them, so this call has to come first.
        initAccountList(view);

        View dateFormatBlock = view.findViewById(R.id.date_format_block);

        // In single-panel flavors with the account list shown, the header is visible for master
        // users and hidden for everyone else. The account response adds rows only while the header
        // is visible, so hiding it also leaves the list empty.
        if (FlavorFactory.getFlavorInstance().isEnableSinglePanel() && !FlavorFactory.getFlavorInstance().isHideAccountList()) {
            if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                mAccountsHeader.setVisibility(View.VISIBLE);
                mAccountsSeparator.setVisibility(View.VISIBLE);

                mAddUserButton = view.findViewById(R.id.add_slave_user_button);
                mAddUserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!FlavorFactory.getFlavorInstance().isEnableSinglePanel()) {
                            showAddNewUserOptionsDialog();
                        } else {
                            showAddNewUserDialog();
                        }
                    }

                });

                mDeleteUserButton = view.findViewById(R.id.delete_slave_user_button);
                mDeleteUserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the delete-account screen; when it returns, onResume fetches the
                        // account list again.
                        Intent intent = DeleteAccountActivity.Companion.newIntent(getContext());
                        startNewActivity(false, intent);
                    }

                });
            } else {
                mAccountsHeader.setVisibility(View.GONE);
                mAccountsSeparator.setVisibility(View.GONE);
            }
        }

        // Hide "Date Format" when logged in as installer
        if (!FlavorFactory.getFlavorInstance().isShowDateFormat() || isInstaller) {
            dateFormatBlock.setVisibility(View.GONE);
        }

        mDateFormatSpinner = view.findViewById(R.id.date_format_spinner);

        // The position of each format in this list is the number sent as date_format and the
        // number received back from the server, so changing the order changes what the stored
        // values mean (0 is year-month-day, 1 day-month-year, 2 month-day-year).
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.yyyy_mm_dd));
        list.add(getString(R.string.dd_mm_yyyy));
        list.add(getString(R.string.mm_dd_yyyy));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_text, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned);
        mDateFormatSpinner.setAdapter(dataAdapter);
        // No listener is set yet, so neither this setSelection(0) nor the selection later restored
        // from the server triggers doUpdateDateFormat. The listener is attached only after the
        // first account list response.
        mDateFormatSpinner.setOnItemSelectedListener(null);
        mDateFormatSpinner.setSelection(0);

        return view;
    }

    /**
     * Fills ID, email and phone from the cached GlobalInfo user info so the screen has values
     * before any refresh. The later server response writes over these fields.
     */
    private void initUserInfoBlock(View view) {
        UserInfo info = GlobalInfo.INSTANCE.getSUserInfo();
        mUseridTextView.setText(info.mUserID);
        mEmailTextView.setText(info.mMailAddress);
        mPhoneTextView.setText(info.mMobilePhone);

        View passwordBlock = view.findViewById(R.id.password_block);
        // The change-password screen is started without confirmation; returning from it triggers
        // onResume and a refresh.
        passwordBlock.setOnClickListener(v -> {
            final Intent intent = ChangePasswordActivity.newIntent(getContext());
            startNewActivity(false, intent);
        });

        mNameBlock = view.findViewById(R.id.name_block);
        mNameBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = UserNameActivity.Companion.newIntent(getContext());
                // Passes the name currently shown as the "user_name" extra. mNameTextView is
                // written only by the installer info response, so for other users it holds
                // whatever the layout sets.
                intent.putExtra("user_name", mNameTextView.getText());
                startNewActivity(false, intent);
            }
        });

        View emailBlock = view.findViewById(R.id.email_block);
        // Email is edited in a dialog inside this fragment, not in a separate activity, and is
        // sent through doUpdateCurrentUserEmail.
        emailBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateCurrentUserEmailDialog();
            }
        });

        View phoneBlock = view.findViewById(R.id.phone_block);
        phoneBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = UserPhoneActivity.Companion.newIntent(getContext());
                startNewActivity(false, intent);
            }
        });
    }

    /**
     * Looks up the account list header, separator and the add and delete buttons, and sets their
     * click handlers and visibility.
     */
    private void initAccountList(View view) {
        mAccountsHeader = view.findViewById(R.id.account_list_block);
        mAccountsSeparator = view.findViewById(R.id.account_list_separator);

        mAddUserButton = view.findViewById(R.id.add_slave_user_button);
        mAddUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Multi-panel flavors first ask whether to create a new account or link an
                // existing one; single-panel flavors go straight to the create form.
                if (!FlavorFactory.getFlavorInstance().isEnableSinglePanel()) {
                    showAddNewUserOptionsDialog();
                } else {
                    showAddNewUserDialog();
                }
            }

        });

        mDeleteUserButton = view.findViewById(R.id.delete_slave_user_button);
        mDeleteUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = DeleteAccountActivity.Companion.newIntent(getContext());
                startNewActivity(false, intent);
            }

        });

        // Master users in single-panel flavors get the header and both buttons. Non-masters lose
        // the header, which also stops account rows from being added in the list response. Other
        // flavors keep the layout's own visibility.
        if (FlavorFactory.getFlavorInstance().isEnableSinglePanel() && !FlavorFactory.getFlavorInstance().isHideAccountList()) {
            if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                mAccountsHeader.setVisibility(View.VISIBLE);
                mAccountsSeparator.setVisibility(View.VISIBLE);
                mAddUserButton.setVisibility(View.VISIBLE);
                mDeleteUserButton.setVisibility(View.VISIBLE);
            } else {
                mAccountsHeader.setVisibility(View.GONE);
                mAccountsSeparator.setVisibility(View.GONE);
            }
        }
    }

    //Camera-related implementation
    private void setupCameraButton() {
        // When camera permission is missing, the tap only requests it and returns, and the user
        // must tap again once it is granted. The check comes before the chooser, so picking from
        // the gallery also needs camera permission.
        mCameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hadCameraPermission() == false) {
                    requestCameraPermission();
                    return;
                }

                final List<String> dialogItems = new ArrayList<>();
                dialogItems.add(UIHelper.INSTANCE.getResString(R.string.v2_ha_room_take_a_photo));
                dialogItems.add(UIHelper.INSTANCE.getResString(R.string.v2_ha_room_choose_from_gallery));

                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AlertDialogStyle_setting);
                builder.setItems(dialogItems.toArray(new String[dialogItems.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index follows the order of dialogItems: 0 takes a photo, 1 opens the
                        // gallery. On a device without a camera feature, choosing 0 does nothing.
                        switch (which) {
                            case 0:
                                if (getContext().getPackageManager().
                                        hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                                    // this device has a camera
                                    dispatchTakePictureIntent();

                                }
                                break;
                            case 1:
                                sendGalleryIntent();
                                break;
                        }
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Returns true only when the runtime CAMERA permission is currently granted to this context.
     */
    private boolean hadCameraPermission() {

        final String permission = "android.permission.CAMERA";

        if (ContextCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The result comes back in onRequestPermissionsResult with Constants.PERMISSION_REQUEST_CAMERA
     * as the request code.
     */
    private void requestCameraPermission() {
        final String permission = "android.permission.CAMERA";

        requestPermissions(new String[]{permission}, Constants.PERMISSION_REQUEST_CAMERA);
    }

    /**
     * On a grant this only writes a log line; it does not reopen the picture dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Constants.PERMISSION_REQUEST_CAMERA) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.INSTANCE.d("climax.4secure", "[UserInfoFragment] Got camera permission");
            }
        }
    }

    /**
     * No output URI is given, so the camera app returns a small bitmap in the "data" extra, which
     * onActivityResult reads.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
    }

    private void sendGalleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, ""), REQUEST_GALLERY_PICTURE);
    }

    /**
     * Both request codes end in a bitmap or null. A cancelled or failed result leaves bitmap null,
     * and only a non-null bitmap is scaled and uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            try {
                // The NullPointerException catch covers a missing result intent or missing extras
                // from the camera app; bitmap then stays null.
                bitmap = (Bitmap) data.getExtras().get("data");
            } catch (NullPointerException e) {
                Helper.logExecptionStackTrace(e);
            }
        } else if (requestCode == REQUEST_GALLERY_PICTURE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri imageUri = data.getData();
                try {
                    // Decodes the full-size image behind the content URI. An IOException is logged
                    // and leaves bitmap null, so nothing is uploaded.
                    bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
                } catch (IOException e) {
                    Helper.logExecptionStackTrace(e);
                }
            } else {
                LogUtils.INSTANCE.d("[UserInfoFragment]", "camera onActivityResult gallery data is null");
            }
        }

        if (bitmap != null) {
            mAvatarBitmap = scaleBitmap(bitmap);
            uploadImage(mAvatarBitmap);
        } else {
            LogUtils.INSTANCE.d("[UserInfoFragment]", "camera onActivityResult bitmap is null");
        }
    }

    // Scales the bitmap so that its longer side is 1080 pixels
    private Bitmap scaleBitmap(Bitmap bitmap) {

        int bit_width = bitmap.getWidth();
        int bit_height = bitmap.getHeight();

        int bit_width_new = 1080;
        // Starts from the landscape case: for 4000x3000 the width becomes 1080 and the height
        // 3000*1080/4000 = 810, with integer division dropping any fraction.
        int bit_height_new = bit_height * bit_width_new / bit_width;

        // Portrait and square images fix the height instead: 3000x4000 becomes 810x1080, and a
        // 500x500 image is scaled up to 1080x1080, because smaller pictures are enlarged too.
        if (bit_width <= bit_height) {
            bit_height_new = 1080;
            bit_width_new = bit_width * bit_height_new / bit_height;
        }

        bit_width = bit_width_new;
        bit_height = bit_height_new;

        // The last argument false turns off bilinear filtering when the pixels are resampled.
        return Bitmap.createScaledBitmap(bitmap, bit_width, bit_height, false);
    }

    /**
     * Sends the avatar as a multipart POST straight to the Volley queue instead of through
     * sendRESTCommand, with the session token as a header. Success and failure both fetch the
     * profile again, so the avatar view is refreshed either way.
     */
    private void uploadImage(final Bitmap bitmap) {
        final HashMap<String, String> header = new HashMap<>();

        header.put("token", GlobalInfo.INSTANCE.getSToken());
        // Installers post to the installer avatar endpoint and everyone else to the user image
        // endpoint. The full URL is the command prefix followed by this command.
        String command = isInstaller ?
                HomePortalCommands.INSTANCE.getINSTALLER_AVATAR_POST() :
                HomePortalCommands.INSTANCE.getPOST_USER_IMAGE();

        String url = HomePortalCommands.INSTANCE.getCommandPrefix() + command;
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                // The response body is not read; the fresh avatar URL comes from the info request
                // that follows.
                LogUtils.INSTANCE.d("[UserInfoFragment][onUpdateSuccess]", " update done! ");
                if (isInstaller) {
                    doGetInstallerInfo();
                } else {
                    doGetUserInfo();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The command is worked out again here so the shared Volley error handler gets the
                // same endpoint name used for the request.
                String command = isInstaller ?
                        HomePortalCommands.INSTANCE.getINSTALLER_AVATAR_POST() :
                        HomePortalCommands.INSTANCE.getPOST_USER_IMAGE();
                VolleyClient.Companion.handleVolleyClientError(command, error);
                LogUtils.INSTANCE.d("[UserInfoFragment][onUpdateFailed]", " update not complete! ");
                if (isInstaller) {
                    doGetInstallerInfo();
                } else {
                    doGetUserInfo();
                }
            }

        }) {

            /*
             * The image is sent under the fixed name "file_avatar.jpg"
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The bitmap is compressed to JPEG when Volley builds the request body, under the
                // form field "avatar".
                params.put("avatar", new DataPart("file_avatar.jpg", getFileDataFromBitmap(bitmap), "image/jpeg"));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return header;
            }
        };

        // Set the tag on the request.
        volleyMultipartRequest.setTag(mTagString);

        //adding the request to volley
        VolleySingleton.Companion.getInstance(getContext()).addToRequestQueue(volleyMultipartRequest);
    }

    /*
     * Returns the bitmap as JPEG bytes with 80% quality
     * */
    private byte[] getFileDataFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Compresses into an in-memory stream, so the whole JPEG is held as one byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Runs on every resume, including the return from any activity started here (password, name,
     * phone, time zone, location, delete), so the screen shows the server's current state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isInstaller) {
            doGetInstallerInfo();
        } else {
            doGetPanelAccount();
        }
    }

    ////////////////////
    // Start panel info
    ////////////////////
    private final static int SETTING_TIME_ZONE_BLOCK = 1;
    private final static int SETTING_PANEL_LOCATION_BLOCK = 2;

    private TextView mTimeZoneTextView;
    private TextView mPanelLocationTextView;

    // Save last get panel info
    private PanelLocationInfo mPanelLocationInfo = null;

    /**
     * The block appears if either the time zone or the location flag is set. Each row is shown,
     * and its text view assigned, only for its own flag. Taps go through doGetPanelMode, which
     * checks the arm state before anything opens.
     */
    private void initPanelInfoBlock(final View view) {

        if (FlavorFactory.getFlavorInstance().isShowTimeZone() ||
                FlavorFactory.getFlavorInstance().isShowPanelLocation()) {

            view.findViewById(R.id.panel_info_block).setVisibility(View.VISIBLE);

            // Set time zone button
            if (FlavorFactory.getFlavorInstance().isShowTimeZone()) {

                final View timeZoneBlock = view.findViewById(R.id.time_zone_block);
                timeZoneBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doGetPanelMode(SETTING_TIME_ZONE_BLOCK);
                    }
                });
                timeZoneBlock.setVisibility(View.VISIBLE);

                mTimeZoneTextView = view.findViewById(R.id.time_zone_text_view);
            }

            // Set panel location button
            if (FlavorFactory.getFlavorInstance().isShowPanelLocation()) {

                final View panelLocationBlock = view.findViewById(R.id.panel_location_block);
                panelLocationBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doGetPanelMode(SETTING_PANEL_LOCATION_BLOCK);
                    }
                });
                panelLocationBlock.setVisibility(View.VISIBLE);

                mPanelLocationTextView = view.findViewById(R.id.panel_location_text_view);
            }
        }
    }

    ////////////////////
    // Start slave accounts block
    ////////////////////
    static class SimpleUserInfo {
        public String mUserID;
        public String mMailAddress;
        public String mIndex;
        public String mPhone;
        public String mHasMaster;
        public String mPassword;
    }

    /**
     * Adds the name and country code that only the installer info response carries.
     */
    private class InstallerUserInfo extends SimpleUserInfo {
        public String mName;
        public String mCountryCode;
    }

    /**
     * Shows a CodeDialogManager dialog that checks the given password before starting the intent.
     * Code type 0 is used when the flavor replaces the passcode with the master code, and 2
     * otherwise. A failure only shows the message as a toast.
     */
    private void confirmPassword(String password, final Intent intent) {

        int confirmType = FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode() ? 0 : 2;

        CodeDialogManager confirmDialogProvider = new CodeDialogManager(this, password, confirmType,
                FlavorFactory.getFlavorInstance().pinCodeCheckType(), new CodeDialogManager.OnConfirmPasswordListener() {
            @Override
            public void onSuccess() {
                startNewActivity(false, intent);
            }

            @Override
            public void onFailure(String msg) {
                UIHelper.INSTANCE.showToast(msg);
            }
        });

        Dialog dialog = confirmDialogProvider.getDialog();

        // Adding the dialog to the inherited list lets the base fragment keep track of it along
        // with the other dialogs.
        getMDialogs().add(dialog);

        dialog.show();
    }

    ////////////////////////////////
    /// Start panel account part ///
    ////////////////////////////////

    public class CustomOnItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            doUpdateDateFormat(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }

    }

    /**
     * Reads the add-user form fields that showAddNewUserDialog assigned, so it has to run after
     * that dialog. The password is encoded the way the flavor says: Base64 puts the type's name in
     * pw_encrypted, MD5 puts "hashed", and any other type sends plain text with no pw_encrypted
     * key.
     */
    private void doAddSlaveAccount() {

        // get proper command
        String command = HomePortalCommands.INSTANCE.getREGISTER_USER_POST();

        // send command
        final JSONObject body = new JSONObject();
        String pw = mNewUserPasswordEditText.getText().toString();
        // passwd_confirm takes its text from the same password field and goes through the same
        // encoding, so both values sent are identical.
        String confirmPW = mNewUserPasswordEditText.getText().toString();

        EncodeType pwType = FlavorFactory.getFlavorInstance().getEncodeType();

        try {
            body.put("id", mNewUseridEditText.getText().toString());

            switch (pwType) {
                case Base64:
                    body.put("pw_encrypted", pwType.getType());
                    pw = StringEncodingExtKt.base64Encoded(pw);
                    // A null result from the encoder is sent as an empty string rather than
                    // dropped from the body.
                    if (pw == null) pw = "";

                    confirmPW = StringEncodingExtKt.base64Encoded(confirmPW);
                    if (confirmPW == null) confirmPW = "";
                    break;
                case MD5:
                    body.put("pw_encrypted", "hashed");
                    pw = StringHashingExtKt.md5Hashed(pw);
                    if (pw == null) pw = "";

                    confirmPW = StringHashingExtKt.md5Hashed(confirmPW);
                    if (confirmPW == null) confirmPW = "";
                    break;
                default:
                    break;
            }
            body.put("passwd", pw);
            body.put("passwd_confirm", confirmPW);
            body.put("mail", mNewUserEmailEditText.getText().toString());
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new AddSlaveResponseListener(this, true),
                new AddSlaveErrorListener(this, true),
                true,
                null);
    }

    /**
     * On success shows a single-button confirmation dialog whose OK action fetches the account
     * list again so the new account appears.
     */
    private static class AddSlaveResponseListener extends VolleyResponseListener {

        public AddSlaveResponseListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {

                UserInfoFragment userInfoFragment = (UserInfoFragment) fragment;
                DialogUtils.INSTANCE.showCommonDialog(userInfoFragment.requireContext(), null,
                        userInfoFragment.getString(R.string.v2_ok), null,
                        userInfoFragment.getString(R.string.v2_mg_update_successful),
                        () -> {
                            userInfoFragment.doGetPanelAccount();
                            return Unit.INSTANCE;
                        }, () -> Unit.INSTANCE, false);
            }
        }
    }

    /**
     * Gets a reaction only for HTTP 409 responses whose JSON body has code "023": it toasts the
     * name-exists message. Other status codes, bodies without a code, and status 500 and above
     * pass through with no action here.
     */
    private static class AddSlaveErrorListener extends VolleyErrorListener {

        public AddSlaveErrorListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry, HomePortalCommands.INSTANCE.getREGISTER_USER_POST());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            UserInfoFragment userInfoFragment = (UserInfoFragment) fragment;
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                int statusCode = response.statusCode;
                if (response.data != null) {
                    if (statusCode < 500) {
                        String body;
                        try {
                            // The body is decoded as UTF-8 and parsed by Gson into a map; a null
                            // map, as from an empty body, skips the code check.
                            body = new String(error.networkResponse.data, "UTF-8");
                            Gson gson = new Gson();
                            Map<String, String> map;
                            map = gson.fromJson(body, Map.class);
                            if (map != null) {
                                LogUtils.INSTANCE.d("[UserInfoFragment]", "[CommandFragment][sendCommand] body json = " + map);
                                if (map.containsKey("code")) {
                                    String code = map.get("code");
                                    if(statusCode == 409 && code.equals("023")){
                                        UIHelper.INSTANCE.showToast(userInfoFragment.getString(R.string.v2_mg_name_exists_try_another));
                                    }
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////
    /// Start register linked new user for admin ///
    ////////////////////////////////////////////////
    private void showAddNewUserOptionsDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
        final List<String> dialogItems = new ArrayList<>();
        dialogItems.add(getString(R.string.v2_newuser_wizard_create_new));
        dialogItems.add(getString(R.string.v2_newuser_wizard_link_to_existing));

        builder.setItems(dialogItems.toArray(new String[dialogItems.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showAddNewUserDialog();
                        break;
                    case 1:
                        showAddLinkedNewUserDialog();
                        break;
                }
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true); // Dismiss the dialog automatically when touched outside the dialog bounds

        getMDialogs().add(dialog);

        dialog.show();
    }

    /**
     * Assigns the shared mNewUser* fields that doAddSlaveAccount reads later. The submit handler
     * checks the ID, then the password, then the email, each at most 63 characters, with the
     * flavor's minimum length for ID and password and 0 for email. The first failure shows its
     * message and keeps the dialog open; only input that passes all checks dismisses the dialog
     * and sends the request.
     */
    private void showAddNewUserDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_slave_user, null);
        builder.setView(dialogLayout);

        final Button okButton = dialogLayout.findViewById(R.id.submit_button);
        final Button cancenButton = dialogLayout.findViewById(R.id.cancel_button);

        mNewUserPasswordEditText = dialogLayout.findViewById(R.id.password_editText);
        mNewUseridEditText = dialogLayout.findViewById(R.id.userid_editText);
        mNewUserEmailEditText = dialogLayout.findViewById(R.id.email_editText);

        final Dialog mAddNewUserDialog = builder.create();
        mAddNewUserDialog.setCancelable(true);
        // A tap outside does not close the form, so typed values are not lost by accident; the
        // cancel button and the back key still close it.
        mAddNewUserDialog.setCanceledOnTouchOutside(false);

        mAddNewUserDialog.setOnShowListener(dialog -> {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        StringValidationExtKt.validated(mNewUseridEditText.getText().toString(), ValidatorType.username.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                        StringValidationExtKt.validated(mNewUserPasswordEditText.getText().toString(), ValidatorType.password.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                        StringValidationExtKt.validated(mNewUserEmailEditText.getText().toString(), ValidatorType.email.INSTANCE, 0, 63);
                    } catch (ValidationException.IsEmptyException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.LengthLimitException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.InvalidFormatException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.ContainsSpecialCharException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (Exception e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    }

                    // The dialog closes before the request goes out, so server errors appear as
                    // toasts or dialogs on the main screen.
                    dialog.dismiss();

                    doAddSlaveAccount();
                }
            });
        });

        cancenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAddNewUserDialog.dismiss();
            }
        });

        mAddNewUserDialog.show();

        getMDialogs().add(mAddNewUserDialog);
    }

    /**
     * Same flow as the create form but with only ID and password; mNewUserEmailEditText is not
     * reassigned here. The dialog itself is passed on to doRegisterLinkUser.
     */
    private void showAddLinkedNewUserDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_linked_slave_user, null);
        builder.setView(dialogLayout);

        final Button okButton = dialogLayout.findViewById(R.id.submit_button);
        final Button cancenButton = dialogLayout.findViewById(R.id.cancel_button);

        mNewUseridEditText = dialogLayout.findViewById(R.id.userid_editText);
        mNewUserPasswordEditText = dialogLayout.findViewById(R.id.password_editText);

        final androidx.appcompat.app.AlertDialog mAddLinkedNewUserDialog = builder.create();
        mAddLinkedNewUserDialog.setCancelable(true);
        mAddLinkedNewUserDialog.setCanceledOnTouchOutside(false);

        mAddLinkedNewUserDialog.setOnShowListener(dialog -> {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        StringValidationExtKt.validated(mNewUseridEditText.getText().toString(), ValidatorType.username.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                        StringValidationExtKt.validated(mNewUserPasswordEditText.getText().toString(), ValidatorType.password.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                    } catch (ValidationException.IsEmptyException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.LengthLimitException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.InvalidFormatException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.ContainsSpecialCharException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (Exception e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    }

                    dialog.dismiss();

                    doRegisterLinkUser((androidx.appcompat.app.AlertDialog) dialog);
                }
            });
        });

        cancenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAddLinkedNewUserDialog.dismiss();
            }
        });

        mAddLinkedNewUserDialog.show();

        getMDialogs().add(mAddLinkedNewUserDialog);
    }

    /**
     * Encodes the password by the same flavor rule as doAddSlaveAccount and posts ID and password
     * to the link-user endpoint, with retry set to false on both listeners. userId is captured
     * final so the error listener can pass it to the captcha screen.
     */
    private void doRegisterLinkUser(final androidx.appcompat.app.AlertDialog dailog) {
        // get proper command
        String command = HomePortalCommands.INSTANCE.getREGISTER_LINK_USER_POST();
        // send command
        final JSONObject body = new JSONObject();

        try {
            final String userId = mNewUseridEditText.getText().toString();
            String pw = mNewUserPasswordEditText.getText().toString();

            EncodeType pwType = FlavorFactory.getFlavorInstance().getEncodeType();

            body.put("id", userId);

            switch (pwType) {
                case Base64:
                    body.put("pw_encrypted", pwType.getType());
                    pw = StringEncodingExtKt.base64Encoded(pw);
                    if (pw == null) pw = "";
                    break;
                case MD5:
                    body.put("pw_encrypted", "hashed");
                    pw = StringHashingExtKt.md5Hashed(pw);
                    if (pw == null) pw = "";
                    break;
                default:
                    break;
            }

            body.put("passwd", pw);

            VolleyResponseListener addLinkUserResponseListener =
                    new VolleyResponseListener(this, false) {

                        @Override
                        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                            // Success dismisses the dialog, which the submit handler has already
                            // closed, and shows a two-button dialog where only OK fetches the
                            // account list again.
                            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                                dailog.dismiss();
                                UserInfoFragment userInfoFragment = (UserInfoFragment) fragment;
                                DialogUtils.INSTANCE.showCommonDialog(userInfoFragment.requireContext(), null,
                                        userInfoFragment.getString(R.string.v2_ok), userInfoFragment.getString(R.string.v2_cancel),
                                        userInfoFragment.getString(R.string.v2_mg_update_successful),
                                        () -> {
                                            userInfoFragment.doGetPanelAccount();
                                            return Unit.INSTANCE;
                                        }, () -> Unit.INSTANCE, false);
                            }
                        }
                    };

            VolleyErrorListener addLinkUserErrorListener =
                    new VolleyErrorListener(this, false, command) {

                        @Override
                        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

                            // ErrorHandler turns the Volley error into a code and message. Code
                            // "011" tints the password field with the wrongPW color, and code
                            // "018" opens the captcha screen for the linked-user case with the
                            // typed ID. Any non-empty message is toasted whatever the code.
                            ErrorHandler.ErrorResponse response = ErrorHandler.INSTANCE.getErrorResponse(error, command);
                            if (response != null) {
                                String code = response.getCode();
                                if (code.equals("011")) {
                                    UIHelper.INSTANCE.tintWidget(UserInfoFragment.this.mNewUserPasswordEditText, R.color.wrongPW);
                                } else if (code.equals("018")) {
                                    Intent intent = LoginCaptchaActivity.Companion.newIntent(UserInfoFragment.this.getContext(), LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER, userId);
                                    UserInfoFragment.this.startNewActivity(false, intent);
                                }

                                if (!response.getMessage().isEmpty()) {
                                    UIHelper.INSTANCE.showToast(response.getMessage());
                                }
                            }
                        }
                    };

            sendRESTCommand(command,
                    GlobalInfo.INSTANCE.getSToken(),
                    body,
                    addLinkUserResponseListener,
                    addLinkUserErrorListener,
                    false,
                    null);

        } catch (JSONException e) {
            // A JSON failure while building the body stops before sendRESTCommand, so no request
            // is sent.
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////
    /// End register linked new user for admin ///
    ////////////////////////////////////////////////

    private void showEditOrDeleteDialog(final SimpleUserInfo userinfo) {
        final String edit = getString(R.string.v2_hd_edit_user_information);
        final String delete = getString(R.string.v2_delete);
        final ArrayList<String> list = new ArrayList<>();
        if (userinfo.mHasMaster.equals("1") == false) {
            list.add(edit);
        }
        list.add(delete);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
        builder.setItems(list.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = list.get(which);
                if (item.equals(edit)) {
                    showEditUserDialog(userinfo);
                } else {
                    showDeleteUserDialog(userinfo);
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true); // Dismiss the dialog automatically when touched outside the dialog bounds

        getMDialogs().add(dialog);

        dialog.show();

    }

    /**
     * The Yes action deletes the account; the cancel action does nothing.
     */
    private void showDeleteUserDialog(final SimpleUserInfo info) {
        DialogUtils.INSTANCE.showCommonDialog(requireContext(), null,
                getString(R.string.v2_yes), getString(R.string.v2_cancel),
                getString(R.string.v2_mg_confirm_delete),
                () -> {
                    doDeleteSlaveAccount(info);
                    return Unit.INSTANCE;
                }, () -> Unit.INSTANCE, true);
    }

    /**
     * Pre-fills the field from the email currently shown. The submit handler checks the email
     * format with a 0 to 63 length range, and only valid input closes the dialog and calls
     * doUpdateCurrentUserEmail, which reads the same field.
     */
    private void showUpdateCurrentUserEmailDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_current_user_email, null);
        builder.setView(dialogLayout);

        final Button okButton = dialogLayout.findViewById(R.id.submit_button);
        final Button cancenButton = dialogLayout.findViewById(R.id.cancel_button);
        mUpdateCurrentUserEmailEditText = dialogLayout.findViewById(R.id.email_editText);
        mUpdateCurrentUserEmailEditText.setText(mEmailTextView.getText().toString());

        final Dialog mDialog = builder.create();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        
        mDialog.setOnShowListener(dialog -> {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        StringValidationExtKt.validated(mUpdateCurrentUserEmailEditText.getText().toString(), ValidatorType.email.INSTANCE, 0, 63);
                    } catch (ValidationException.IsEmptyException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.LengthLimitException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.InvalidFormatException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.ContainsSpecialCharException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    } catch (Exception e) {
                        LogUtils.INSTANCE.d(TAG, e.getMessage());
                        UIHelper.INSTANCE.showToast(e.getMessage());
                        return;
                    }

                    dialog.dismiss();

                    doUpdateCurrentUserEmail();
                }
            });
        });

        cancenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        getMDialogs().add(mDialog);
        mDialog.show();

    }

    /**
     * The Save button gets a null listener at build time and a real one in onShow, because an
     * AlertDialog button set at build time closes the dialog before validation could keep it open.
     * The password field starts with the placeholder text, so if it is left unchanged that text is
     * what gets validated and sent as passwd.
     */
    private void showEditUserDialog(final SimpleUserInfo userInfo) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_slave_user, null);
        builder.setView(dialogLayout);

        TextView useridTextView = dialogLayout.findViewById(R.id.userid_text_view);
        useridTextView.setText(userInfo.mUserID);

        // Placeholder shown instead of the real password
        final EditText pwEdittext = dialogLayout.findViewById(R.id.password_editText);
        pwEdittext.setText("1234567890");

        final EditText emailEdittext = dialogLayout.findViewById(R.id.email_editText);
        emailEdittext.setText(userInfo.mMailAddress);

        builder.setPositiveButton(R.string.v2_save, null);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final Dialog mDialog = builder.create();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                Button okBtn = ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            StringValidationExtKt.validated(pwEdittext.getText().toString(), ValidatorType.password.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                            StringValidationExtKt.validated(emailEdittext.getText().toString(), ValidatorType.email.INSTANCE, 0, 63);
                        } catch (ValidationException.IsEmptyException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.LengthLimitException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.InvalidFormatException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ContainsSpecialCharException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (Exception e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        }

                        dialog.dismiss();

                        // A new holder carries only the values doUpdateSlaveAccount reads: ID,
                        // index, the edited email and the edited password.
                        SimpleUserInfo info = new SimpleUserInfo();
                        info.mUserID = userInfo.mUserID;
                        info.mMailAddress = emailEdittext.getText().toString();
                        info.mIndex = userInfo.mIndex;
                        info.mPassword = pwEdittext.getText().toString();

                        doUpdateSlaveAccount(info);
                    }
                });
            }
        });

        getMDialogs().add(mDialog);

        mDialog.show();
    }

    /**
     * The request's "user_id" carries mIndex, the entry's server-side "user_id" value, not the
     * login ID shown in the row.
     */
    private void doDeleteSlaveAccount(SimpleUserInfo info) {
        String command = HomePortalCommands.INSTANCE.getREGISTER_USER_DELETE();
        final JSONObject body = new JSONObject();
        try {
            body.put("user_id", info.mIndex);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new DeleteSlaveResponseListener(this, true),
                new DeleteSlaveErrorListener(this, true),
                true,
                null);
    }

    /**
     * Adds no handling of its own; the delete command name is given to the base listener.
     */
    private static class DeleteSlaveErrorListener extends VolleyErrorListener {

        public DeleteSlaveErrorListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry, HomePortalCommands.INSTANCE.getREGISTER_USER_DELETE());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }
    }

    /**
     * A successful delete fetches the account list again, which rebuilds the rows without the
     * removed account.
     */
    private static class DeleteSlaveResponseListener extends VolleyResponseListener {

        public DeleteSlaveResponseListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                ((UserInfoFragment) fragment).doGetPanelAccount();
            }
        }
    }

    /**
     * Sends a PUT keyed by mIndex with the new email and the password, encoded by the same flavor
     * rule used when adding an account.
     */
    private void doUpdateSlaveAccount(SimpleUserInfo info) {
        String command = HomePortalCommands.INSTANCE.getREGISTER_USER_PUT();
        final JSONObject body = new JSONObject();

        String pw = info.mPassword;

        EncodeType pwType = FlavorFactory.getFlavorInstance().getEncodeType();

        try {
            body.put("user_id", info.mIndex);
            body.put("mail", info.mMailAddress);

            switch (pwType){
                case Base64:
                    body.put("pw_encrypted", pwType.getType());
                    pw = StringEncodingExtKt.base64Encoded(pw);
                    if (pw == null) pw = "";
                    break;
                case MD5:
                    body.put("pw_encrypted", "hashed");
                    pw = StringHashingExtKt.md5Hashed(pw);
                    if (pw == null) pw = "";
                    break;
                default:
                    break;
            }

            body.put("passwd", pw);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new UpdateSlaveResponseListener(this, true),
                new UpdateSlaveErrorListener(this, true),
                true,
                null);
    }

    /**
     * Adds no handling of its own; the update command name is given to the base listener.
     */
    private static class UpdateSlaveErrorListener extends VolleyErrorListener {

        public UpdateSlaveErrorListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry, HomePortalCommands.INSTANCE.getREGISTER_USER_PUT());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }
    }

    /**
     * A successful update fetches the account list again so the rows and cached data follow the
     * server.
     */
    private static class UpdateSlaveResponseListener extends VolleyResponseListener {

        public UpdateSlaveResponseListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                ((UserInfoFragment) fragment).doGetPanelAccount();
            }
        }
    }

    /**
     * Installers post to the installer info endpoint with key "email", and other users to the user
     * info endpoint with key "mail". The command is also given to the error listener so failures
     * are reported for the right endpoint.
     */
    private void doUpdateCurrentUserEmail() {

        String command = "";
        final JSONObject body = new JSONObject();

        try {
            if (isInstaller) {
                command = HomePortalCommands.INSTANCE.getINSTALLER_INFO_POST();
                body.put("email", mUpdateCurrentUserEmailEditText.getText().toString());
            } else {
                command = HomePortalCommands.INSTANCE.getUSER_INFO_POST();
                body.put("mail", mUpdateCurrentUserEmailEditText.getText().toString());
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new UserInfoPostResponseListener(this, true),
                new UserInfoPostErrorListener(this, true, command),
                true,
                null);
    }

    /**
     * Shared by the email and date-format updates. For non-installers a failure fetches the
     * account list again, which puts the server's email and date format back on screen.
     */
    private static class UserInfoPostErrorListener extends VolleyErrorListener {

        public UserInfoPostErrorListener(CommandFragment fragment, boolean retry, String command) {
            super(fragment, retry, command);
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            // Installers have no panel account list to refresh
            if (((UserInfoFragment) fragment).isInstaller == true)
                return;

            ((UserInfoFragment) fragment).doGetPanelAccount();
        }
    }

    /**
     * Shared by the email and date-format updates. On success installers fetch their info again
     * and other users fetch the account list. The spinner position is then copied into the cached
     * user info; the list request is asynchronous, so this reads the selection as it stood before
     * the refresh returns.
     */
    private static class UserInfoPostResponseListener extends VolleyResponseListener {
        public UserInfoPostResponseListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                if (((UserInfoFragment) fragment).isInstaller == true) {
                    ((UserInfoFragment) fragment).doGetInstallerInfo();
                } else {
                    ((UserInfoFragment) fragment).doGetPanelAccount();
                    GlobalInfo.INSTANCE.getSUserInfo().mDateFormat = ((UserInfoFragment) fragment).mDateFormatSpinner.getSelectedItemPosition();
                }
            }
        }
    }

    /**
     * Sends an empty body to the user info endpoint. It is used after an avatar upload by
     * non-installers so the new avatar URL is loaded.
     */
    private void doGetUserInfo() {
        final JSONObject body = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_INFO(),
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new getUserInfoResponseListener(this, true),
                new getUserInfoErrorListener(this, true),
                true,
                null);

    }

    /**
     * Drops Picasso's cached image for this URL first, because a new avatar may be stored at the
     * same URL and would otherwise show the old picture. An empty URL is sent as null so the
     * placeholder appears; both callers pass a non-null string.
     */
    private void updateUserInfoViews(String avatarUrl) {
        //refresh avatar
        Picasso.with(getContext()).invalidate(avatarUrl);
        Picasso.with(getContext())
                .load(avatarUrl.isEmpty() ? null : avatarUrl)
                .placeholder(R.drawable.icon_group_no_pic)
                .error(R.drawable.icon_group_no_pic)
                .centerCrop()
                .transform(new CircleTransform())
                .resize(mAvatarImageView.getWidth(), mAvatarImageView.getHeight())
                .into(mAvatarImageView);
    }

    /**
     * Reads data.avatar. When parsing fails the avatar stays "", so the placeholder is shown. The
     * view is touched only outside single-panel mode, where mAvatarImageView exists.
     */
    private static class getUserInfoResponseListener extends VolleyResponseListener {
        private getUserInfoResponseListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                String avatar = "";
                try {
                    JSONObject jdata = response.getJSONObject("data");
                    avatar = jdata.getString("avatar");
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }

                if (FlavorFactory.getFlavorInstance().isEnableSinglePanel() == false) {
                    ((UserInfoFragment) fragment).updateUserInfoViews(avatar);
                }

                LogUtils.INSTANCE.i("[UserInfoFragment][getUserInfo]", " Success! ");
            }
        }
    }

    /**
     * Passes the failure to the shared Volley error handler under the user info command and logs
     * it.
     */
    private static class getUserInfoErrorListener extends VolleyErrorListener {

        private getUserInfoErrorListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry, HomePortalCommands.INSTANCE.getUSER_INFO());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getUSER_INFO(), error);
            LogUtils.INSTANCE.i("[UserInfoFragment][getUserInfo]", " Failed! ");
        }
    }

    /**
     * pos is the spinner index 0, 1 or 2, in the order the formats were added in onCreateView, and
     * is sent as it is under "date_format".
     */
    private void doUpdateDateFormat(int pos) {
        String command = HomePortalCommands.INSTANCE.getUSER_INFO_POST();
        final JSONObject body = new JSONObject();
        try {
            body.put("date_format", pos);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new UserInfoPostResponseListener(this, true),
                new UserInfoPostErrorListener(this, true, command),
                true,
                null);
    }

    /**
     * Each row is 50 density-independent pixels high, turned into pixels by screen density; at
     * density 2.0 the row is 100 px. Tapping a row opens the read-only details dialog for that
     * account.
     */
    private void initSlaveBlock(final SimpleUserInfo userinfo) {
        float density = getContext().getResources().getDisplayMetrics().density;
        final View block = LayoutInflater.from(getContext()).inflate(R.layout.include_slave_account_info, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (50 * density));
        block.setLayoutParams(lp);

        mSlaveAccountsBlock.addView(block);

        TextView idTextView = block.findViewById(R.id.id_text_view);
        idTextView.setText(userinfo.mUserID);

        block.setClickable(true);
        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUserInfoDialog(userinfo);
            }
        });
    }

    /**
     * Read-only details dialog where both buttons just close it. The email text scrolls inside its
     * view, so long addresses remain readable.
     */
    private void showUserInfoDialog(SimpleUserInfo userInfo) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_slave_user_info, null);
        builder.setView(dialogLayout);

        final Button okButton = dialogLayout.findViewById(R.id.submit_button);
        final Button cancenButton = dialogLayout.findViewById(R.id.cancel_button);

        final TextView useridTextView = dialogLayout.findViewById(R.id.userid_text_view);
        useridTextView.setText(userInfo.mUserID);

        // Placeholder shown instead of the real password
        final TextView pwTextView = dialogLayout.findViewById(R.id.password_text_view);
        pwTextView.setText("1234567890");

        final TextView emailTextView = dialogLayout.findViewById(R.id.email_text_view);
        emailTextView.setText(userInfo.mMailAddress);
        emailTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        final Dialog mDialog = builder.create();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);

        getMDialogs().add(mDialog);

        mDialog.show();

        okButton.setOnClickListener(view -> {
                mDialog.dismiss();
        });

        cancenButton.setOnClickListener(view -> {
                mDialog.dismiss();
        });
    }

    /**
     * Returns true and enables the add button while accountsNum is below mAccountLimit; otherwise
     * it disables the button and tints it gray. For example, accountListMaxLimit "4" gives a limit
     * of 5, so 4 entries keep the button enabled and 5 disable it.
     */
    private Boolean checkMaxSlaveAccountNumber(final int accountsNum) {
        if (accountsNum >= mAccountLimit) {
            if (mAddUserButton != null) {
                mAddUserButton.setEnabled(false);
                mAddUserButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            return false;
        } else {
            if (mAddUserButton != null) {
                mAddUserButton.setEnabled(true);
                mAddUserButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }
            return true;
        }
    }


    /**
     * Uses the account-list endpoint when the account limit feature is on and the plain account
     * endpoint otherwise. The response listener expects a different "data" shape for each: an
     * object with a limit and users, or a bare array.
     */
    private void doGetPanelAccount() {
        String command = HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST();
        final JSONObject body = new JSONObject();

        if (!FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()) {
            command = HomePortalCommands.INSTANCE.getPANEL_ACCOUNT();
        }

        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new PanelAccountResponseListener(this, true),
                new PanelAccountErrorListener(this, true),
                true,
                null);

    }

    /**
     * An inner class, not static, so it can reach fragment fields such as mPanelLocationInfo,
     * mAccountsHeader and mDateFormatSpinner directly, as well as through the cast fragment.
     */
    private class PanelAccountResponseListener extends VolleyResponseListener {

        public PanelAccountResponseListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            UserInfoFragment userInfoFragment = (UserInfoFragment) fragment;

            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                JSONArray jdata;
                try {
                    if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()){
                        // The account list response holds the account limit and the user array in "data"
                        JSONObject jdatas = response.getJSONObject("data");
                        // The limit is the server value plus one, so accountListMaxLimit "4" sets
                        // mAccountLimit to 5.
                        userInfoFragment.mAccountLimit = Integer.parseInt(jdatas.getString("accountListMaxLimit")) + 1;
                        jdata = jdatas.getJSONArray("users");
                    }else {
                        jdata = response.getJSONArray("data");
                    }
                    // Clears earlier rows first so repeated refreshes from onResume and from edits
                    // do not add the same rows again.
                    userInfoFragment.mSlaveAccountsBlock.removeAllViews();
                    int slaveCount = 0;
                    for (int i = 0; i < jdata.length(); i++) {
                        JSONObject jData = jdata.getJSONObject(i);
                        if (jData != null) {
                            SimpleUserInfo info = getUserInfo(jData);
                            // The entry whose ID matches the cached user ID refreshes the cached
                            // email and phone, the visible fields, the panel location, the time
                            // zone and the date format. Every other entry is a candidate for an
                            // account row.
                            if (info.mUserID.equals(GlobalInfo.INSTANCE.getSUserInfo().mUserID)) {
                                GlobalInfo.INSTANCE.getSUserInfo().mMailAddress = info.mMailAddress;
                                GlobalInfo.INSTANCE.getSUserInfo().mMobilePhone = info.mPhone;
                                userInfoFragment.mUseridTextView.setText(info.mUserID);
                                userInfoFragment.mEmailTextView.setText(info.mMailAddress);
                                userInfoFragment.mPhoneTextView.setText(info.mPhone);

                                // Set panel info
                                mPanelLocationInfo = getPanelLocationInfo(jData);

                                if (FlavorFactory.getFlavorInstance().isShowTimeZone()) {
                                    if (userInfoFragment.mTimeZoneTextView != null) {

                                        // A missing "timezone" key throws JSONException here,
                                        // which leaves the remaining entries unprocessed and the
                                        // date-format listener not attached.
                                        String rawTimezoneValue = jData.getString("timezone");
                                        String timezoneDescription = TimeZoneHelper.INSTANCE.mapRawValueToTimeZone(rawTimezoneValue);

                                        userInfoFragment.mTimeZoneTextView.setText(timezoneDescription);
                                    }
                                }

                                if (FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
                                    if (userInfoFragment.mPanelLocationTextView != null) {

                                        userInfoFragment.mPanelLocationTextView.setText(formatPanelLocation(mPanelLocationInfo));
                                    }
                                }

                                if (jData.has("date_format")) {
                                    int pos = jData.getInt("date_format");
                                    // This runs before the listener is attached below, so
                                    // restoring the server's format does not send a date-format
                                    // update.
                                    userInfoFragment.mDateFormatSpinner.setSelection(pos);
                                }

                            } else {
                                // Rows are added only while the header is visible, which is
                                // decided in initAccountList and onCreateView.
                                if (mAccountsHeader.getVisibility() == View.VISIBLE) {

                                    // A master user, or a user whose access level string is "0",
                                    // may see other accounts; anyone else sees no rows.
                                    boolean isQualified =
                                            (GlobalInfo.INSTANCE.getSIsMasterUser() ||
                                                    GlobalInfo.INSTANCE.getSSecomAccessLevel().equals("0")) ?
                                            true : false;

                                    if (isQualified) {
                                        if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()) {
                                            String masterStr = jData.optString("master");

                                            // Skip master accounts and stop at the account limit
                                            if (!masterStr.equals("1") && slaveCount < userInfoFragment.mAccountLimit) {
                                                userInfoFragment.initSlaveBlock(info);
                                                slaveCount++;
                                            }
                                        } else {
                                            userInfoFragment.initSlaveBlock(info);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                        if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()) {
                            // Counts every entry in the array, including the signed-in user's own
                            // entry and master entries, not just the rows added.
                            userInfoFragment.checkMaxSlaveAccountNumber(jdata.length());
                        }
                    }
                    // Attaches the listener in a later message-loop turn, after the selection
                    // changes made above. The null check keeps the first listener across later
                    // refreshes, so each change produces only one update.
                    mDateFormatSpinner.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mDateFormatSpinner.getOnItemSelectedListener() == null) {
                                mDateFormatSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
                            }
                        }

                    });

                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }
            }

        }

        /**
         * id, mail_address, user_id and mobile_phone are required, and a missing one throws
         * JSONException. has_master is optional and defaults to "1", which hides the Edit option.
         */
        private SimpleUserInfo getUserInfo(JSONObject jData) throws JSONException {
            SimpleUserInfo info = new SimpleUserInfo();
            info.mUserID = jData.getString("id");
            info.mMailAddress = jData.getString("mail_address");
            info.mIndex = jData.getString("user_id");
            info.mPhone = jData.getString("mobile_phone");
            info.mHasMaster = jData.has("has_master") ? jData.getString("has_master") : "1";
            return info;
        }

        /**
         * address2 is optional and becomes "" when absent; address, city, state and zipcode are
         * required and throw when missing.
         */
        private PanelLocationInfo getPanelLocationInfo(JSONObject jData) throws JSONException {
            return new PanelLocationInfo(
                    jData.getString("address"),
                    jData.optString("address2"),
                    jData.getString("city"),
                    jData.getString("state"),
                    jData.getString("zipcode"));
        }

        /**
         * Each non-empty part is added with its own separator placed in front. For example,
         * address "12 Main St", address2 "Apt 3", city "Springfield", a state that maps to an
         * empty short form, and zip "12345" give "12 Main St, Apt 3\nSpringfield, 12345".
         */
        private String formatPanelLocation(PanelLocationInfo panelLocationInfo) {
            StringBuilder panelLocation = new StringBuilder();


            if (!panelLocationInfo.getAddress().isEmpty()) {
                panelLocation.append(panelLocationInfo.getAddress());
            }

            if (!panelLocationInfo.getAddress2().isEmpty()) {
                panelLocation.append(", ");
                panelLocation.append(panelLocationInfo.getAddress2());
            }

            if (!panelLocationInfo.getCity().isEmpty()) {
                panelLocation.append("\n");
                panelLocation.append(panelLocationInfo.getCity());
            }

            // The state is checked and appended in its short form as returned by StateHelper, so
            // an unmapped state that comes back empty is left out.
            if (!StateHelper.INSTANCE.mapStateToShortForm(panelLocationInfo.getState()).isEmpty()) {
                panelLocation.append(", ");
                panelLocation.append(StateHelper.INSTANCE.mapStateToShortForm(panelLocationInfo.getState()));
            }

            if (!panelLocationInfo.getZipCode().isEmpty()) {
                panelLocation.append(", ");
                panelLocation.append(panelLocationInfo.getZipCode());
            }

            return panelLocation.toString();
        }

    }

    /**
     * Adds no handling of its own; the base listener gets the account-list command name.
     */
    private class PanelAccountErrorListener extends VolleyErrorListener {

        public PanelAccountErrorListener(CommandFragment fragment, boolean retry) {
            super(fragment, retry, HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    /**
     * Reads every field with a "" default, so missing keys never throw. It replaces the cached
     * GlobalInfo user info with a new UserInfo built from these values and fills the views. The
     * phone is shown as country code and number joined by "-": "1" and "5550100" give "1-5550100",
     * and two empty values give "-".
     */
    private void doGetInstallerInfo() {

        String command = HomePortalCommands.INSTANCE.getINSTALLER_INFO_GET();
        final JSONObject body = new JSONObject();

        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            try {
                                JSONObject jData = response.getJSONObject("data");

                                InstallerUserInfo info = new InstallerUserInfo();
                                info.mUserID = jData.optString("user_id", "");
                                info.mName = jData.optString("name", "");
                                info.mMailAddress = jData.optString("email", "");
                                info.mCountryCode = jData.optString("country_code", "");
                                info.mPhone = jData.optString("phone", "");

                                GlobalInfo.INSTANCE.setSUserInfo(new UserInfo(
                                        info.mUserID,
                                        "",
                                        info.mMailAddress,
                                        info.mCountryCode + "-" + info.mPhone,
                                        info.mName,
                                        0));

                                // Only multi-panel mode has an avatar view to update.
                                if (FlavorFactory.getFlavorInstance().isEnableSinglePanel() == false) {
                                    String avatarUrl = jData.optString("avatar", "");
                                    updateUserInfoViews(avatarUrl);
                                }

                                mUseridTextView.setText(info.mUserID);

                                //Name
                                if (!info.mName.isEmpty()) {
                                    mNameBlock.setVisibility(View.VISIBLE);
                                    mNameTextView.setText(info.mName);
                                }

                                mEmailTextView.setText(info.mMailAddress);

                                mPhoneTextView.setText(info.mCountryCode + "-" + info.mPhone);

                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, true, command) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                    }
                },
                true,
                null);
    }

    ////////////////////
    // Start panel mode part
    ////////////////////

    private class PanelModeResponseListener extends VolleyResponseListener {

        /**
         * mFragment is the same fragment given to the base class, kept with its UserInfoFragment
         * type; mFrom holds one of the block constants and decides which screen opens.
         */
        private UserInfoFragment mFragment = null;
        private int mFrom = -1;

        public PanelModeResponseListener(UserInfoFragment fragment, int from) {
            super(fragment, true);
            this.mFragment = fragment;
            this.mFrom = from;
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            // Does nothing when "data" is absent. Any entry whose mode is "arm" or "home" blocks
            // the change and shows a warning; an empty array allows it. A missing "mode" key
            // throws and is caught, so nothing opens.
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {

                try {
                    if (response.has("data")) {

                        JSONArray array = response.getJSONArray("data");

                        Boolean isAllow = true;

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            if (object.getString("mode").equals("arm") || object.getString("mode").equals("home")) {
                                isAllow = false;
                                break;
                            }
                        }

                        if (isAllow) {
                            // Both values come from shared preferences, with false and "" as
                            // defaults. The saved password is what the confirmation dialog checks
                            // against.
                            Boolean isSavePwd = new SharedPreferencesHelper(UserInfoFragment.this.getContext()).getIsUserRemembered(false);

                            String password = new SharedPreferencesHelper(UserInfoFragment.this.getContext()).getPassword("");

                            switch (mFrom) {
                                case SETTING_TIME_ZONE_BLOCK: {

                                    // The confirmation step is needed when a password was
                                    // remembered or when the flavor uses the master code;
                                    // otherwise the time zone screen opens straight away with the
                                    // zone currently shown.
                                    if (isSavePwd || FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
                                        mFragment.confirmPassword(password, TimeZoneActivity.Companion.newIntentFromPanel(mFragment.getContext(), mTimeZoneTextView.getText().toString()));
                                    } else {
                                        Intent intent = TimeZoneActivity.Companion.newIntentFromPanel(mFragment.getContext(), mTimeZoneTextView.getText().toString());
                                        mFragment.startNewActivity(false, intent);
                                    }

                                    break;
                                }
                                case SETTING_PANEL_LOCATION_BLOCK: {

                                    if (isSavePwd || FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {

                                        // The location screen gets the last PanelLocationInfo
                                        // parsed from the account list, which is null if no list
                                        // response has arrived yet.
                                        Intent intent = PanelLocationActivity.Companion.newIntent(mFragment.getContext(), mPanelLocationInfo);
                                        mFragment.confirmPassword(password, intent);
                                    } else {

                                        Intent intent = PanelLocationActivity.Companion.newIntent(mFragment.getContext(), mPanelLocationInfo);
                                        mFragment.startNewActivity(false, intent);
                                    }


                                    break;
                                }
                            }
                        } else {
                            showWarningDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * A single-message dialog telling the user the operation is not allowed while the system
         * is armed.
         */
        private void showWarningDialog() {
            DialogUtils.INSTANCE.showCommonDialog(UserInfoFragment.this.requireContext(),
                    UserInfoFragment.this.getString(R.string.v2_mg_op_not_allowed_system_armed));
        }
    }

    /**
     * Adds no handling of its own; the mode command name is given to the base listener.
     */
    private class PanelModeErrorListener extends VolleyErrorListener {

        public PanelModeErrorListener(UserInfoFragment fragment, int from, String command) {
            super(fragment, true, command);
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }
    }

    /**
     * Sends an empty body to the panel mode endpoint; "from" only travels to the response
     * listener, which decides what opens.
     */
    private void doGetPanelMode(int from) {

        // get proper command
        String command = HomePortalCommands.INSTANCE.getPANEL_MODE();

        JSONObject body = new JSONObject();

        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new PanelModeResponseListener(this, from),
                new PanelModeErrorListener(this, from, command),
                true,
                null);
    }

    ///////////////////////////////////
    /// In-App Purchase Support ///
    ///////////////////////////////////
    private void doGetBillingList(View view){
        String command = HomePortalCommands.INSTANCE.getBILLING_LIST_GET();
        final JSONObject body = new JSONObject();

        sendRESTCommand(command,
                GlobalInfo.INSTANCE.getSToken(),
                body,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            try {

                                // A missing "data" array throws and is caught, which leaves the
                                // subscription block hidden.
                                JSONArray dataArray = response.getJSONArray("data");
                                ArrayList<JSONObject> billingList = new ArrayList<>();
                                for (int i = 0; i < dataArray.length(); i++) {
                                    billingList.add(dataArray.getJSONObject(i));
                                }

                                if(billingList.size() > 0){
                                    updateSubscriptionUI(view, billingList);
                                }

                            } catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, true, command) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                    }
                },
                true,
                null);
    }

    /**
     * Shows the subscription block and sets a new adapter and layout manager on the recycler for
     * each response.
     */
    private void updateSubscriptionUI(View view, ArrayList<JSONObject> billingList){
        view.findViewById(R.id.subscription_block).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = view.findViewById(R.id.panels_recycle_view);
        BillingListAdapter adapter = new BillingListAdapter(billingList);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Holds the billing entries exactly as parsed from the response; each row shows the panel name
     * and a plan label taken from its level.
     */
    private class BillingListAdapter extends RecyclerView.Adapter<BillingListAdapter.ViewHolder>{

        private ArrayList<JSONObject> mBillingList = null;
        public BillingListAdapter(ArrayList<JSONObject> billingList){
            mBillingList = billingList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(requireContext()).inflate(R.layout.in_app_purchase_panel_list_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final JSONObject billingData = mBillingList.get(position);
            final String panelMac = billingData.optString("mac", "");
            final String productId = billingData.optString("product_id", "");
            final String panelName = billingData.optString("panel_name", "");
            final int productLevel = billingData.optInt("level", 0);
            // The flavor maps the product level to its own level first; 1, 2 and 3 choose the
            // basic, premium and premium-plus labels, and any other value leaves the plan text
            // empty.
            final int customizedLevel = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(productLevel);
            String servicePlan = "";
            switch (customizedLevel){
                case 1:
                    servicePlan = UIHelper.INSTANCE.getResString(R.string.v2_service_level_basic);
                    break;
                case 2:
                    servicePlan = UIHelper.INSTANCE.getResString(R.string.v2_service_level_premium);
                    break;
                case 3:
                    servicePlan = UIHelper.INSTANCE.getResString(R.string.v2_service_level_premium_plus);
                    break;
            }

            holder.mPanelTextView.setText(panelName);
            holder.mServicePlanTextView.setText(servicePlan);

            holder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The global panel MAC and name are overwritten with this row's values before
                    // the payment screen starts, and are not restored afterwards.
                    GlobalInfo.INSTANCE.setSMacID(panelMac);
                    GlobalInfo.INSTANCE.setSPanelName(panelName);

                    final Intent intent = ServicePaymentActivity.Companion.newIntent(requireContext());
                    startNewActivity(false, intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mBillingList.size();
        }

        /**
         * Caches the row's root view, for click handling, and its two text views so binding does
         * not search the layout again.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {

            public View mRootView;
            public TextView mPanelTextView;
            public TextView mServicePlanTextView;

            public ViewHolder(View view) {
                super(view);
                mRootView = view.findViewById(R.id.root_view);
                mPanelTextView = view.findViewById(R.id.panel_name_text_view);
                mServicePlanTextView = view.findViewById(R.id.service_plan_text_view);
            }
        }
    }
}
