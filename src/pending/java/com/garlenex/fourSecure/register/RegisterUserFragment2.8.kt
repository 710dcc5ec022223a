package com.garlenex.fourSecure.register

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LoginEntry
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.models.EncodeType
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class RegisterUserFragment2 : CommandFragment() {
    var mPagePosition = 1
    private var mMacSelectType = 0
    fun registerKeyDown(keycode: Int) {
        // 設定Animation動畫
        val slideDown = AnimationUtils.loadAnimation(context, R.anim.exit_to_right)
        val slideUp = AnimationUtils.loadAnimation(context, R.anim.enter_from_left)
        if (mPagePosition == TAG_PAGEONE) {

        } else if (mPagePosition == TAG_PAGETWO) {
            //back
            mPageOneBlock.startAnimation(slideUp)
            mPageTwoBlock.startAnimation(slideDown)
            mPageOneBlock.visibility = View.VISIBLE
            mPageTwoBlock.visibility = View.GONE
            mStepdot3.setImageResource(R.drawable.icon_step_2)
            mPagePosition = TAG_PAGEONE
        } else if (mPagePosition == TAG_PAGETHREE) {
            //back
            mPageTwoBlock.startAnimation(slideUp)
            mPageThreeBlock.startAnimation(slideDown)
            mPageTwoBlock.visibility = View.VISIBLE
            mPageThreeBlock.visibility = View.GONE
            mStepdot4.setImageResource(R.drawable.icon_step_2)
            mPagePosition = TAG_PAGETWO
        }
    }

    private val TAG_PAGEONE = 1
    val TAG_PAGETWO = 2
    private val TAG_PAGETHREE = 3


    lateinit var mPageOneBlock: View
    lateinit var mPageTwoBlock: View
    private lateinit var mPageThreeBlock: View
    lateinit var mUsernameEditText: EditText
    lateinit var mEmailEditText: EditText
    lateinit var mPasswordEditText: EditText
    lateinit var mConfirmPasswordEditText: EditText
    private lateinit var mPhoneEditText: EditText
    lateinit var mDeviceNameEditText: EditText
    lateinit var mMac1: EditText
    lateinit var mMac2: EditText
    lateinit var mMac3: EditText
    lateinit var mMac4: EditText
    lateinit var mMac5: EditText
    lateinit var mMac6: EditText
    lateinit var mStepdot3: ImageView
    private lateinit var mStepdot4: ImageView
    private lateinit var mIMEIEditText: EditText
    private var mCountryCode: String? = null


    private fun doRegisterIPCAM() {
        val params = JSONObject()
        var password = mPasswordEditText.text.toString()
        var passwordConfirm = mConfirmPasswordEditText.text.toString()
        val flavor: FlavorBase = FlavorFactory.getFlavorInstance()
        val encodeType: EncodeType = flavor.getEncodeType()
        try {
            params.put("id", mUsernameEditText.text.toString())
            params.put("mail", mEmailEditText.text.toString())

            when (encodeType) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", encodeType.type)
                    password = password.base64Encoded() ?: ""
                    passwordConfirm = passwordConfirm.base64Encoded() ?: ""
                }

                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    password = password.md5Hashed() ?: ""
                    passwordConfirm = passwordConfirm.md5Hashed() ?: ""
                }

                else -> {
                }
            }

            params.put("passwd", password)
            params.put("passwd_confirm", passwordConfirm)
            params.put("login_entry", LoginEntry.getLoginEntryByAppType)

            if (!FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix()) {
                val mac = StringBuilder()
                    .append(mMac1.text.toString()).append(":")
                    .append(mMac2.text.toString()).append(":")
                    .append(mMac3.text.toString()).append(":")
                    .append(mMac4.text.toString()).append(":")
                    .append(mMac5.text.toString()).append(":")
                    .append(mMac6.text.toString()).toString()
                params.put("mac", mac)
            }else{
                val headObject = StringBuilder().append("00:1d:94:")
                    .append(mMac4.text.toString()).append(":")
                    .append(mMac5.text.toString()).append(":")
                    .append(mMac6.text.toString()).toString()
                params.put("mac", headObject)
            }

            // Fall back to the default device type name when no name was entered
            val panelName: String
            panelName = if (mDeviceNameEditText.text.toString().isEmpty()) {
                requireActivity().resources.getString(R.string.v2_de_type_vdp)
            } else {
                mDeviceNameEditText.text.toString()
            }
            params.put("panel_name", panelName)
            params.put("dealer", "Climax")
            params.put("panel_type", "security")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.REGISTER_IPCAM,
            null,
            params,
            RegisterUserFragment2DoRegisterIPCAMResponse(this, true, this, true),
            RegisterErrorListener(this, HomePortalCommands.REGISTER_IPCAM),
            true,
            null)
    }


    private fun doRegisterGX() {

        val params = JSONObject()

        //read text from UI
        var panelPasswordText = mPasswordEditText.text.toString()
        var panelPasswordConfirmText = mConfirmPasswordEditText.text.toString()

        //maybe encoded here
        val flavor: FlavorBase = FlavorFactory.getFlavorInstance()
        val encodeType: EncodeType = flavor.getEncodeType()

        try {
            // Set param keys
            params.put("id", mUsernameEditText.text.toString()) // User name
            params.put("mail", mEmailEditText.text.toString()) // Email

            when (encodeType) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", encodeType.type)
                    // Base64 Encode
                    panelPasswordText = panelPasswordText.base64Encoded() ?: ""
                    panelPasswordConfirmText = panelPasswordConfirmText.base64Encoded() ?: ""
                }

                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    // MD5 Hash
                    panelPasswordText = panelPasswordText.md5Hashed() ?: ""
                    panelPasswordConfirmText = panelPasswordConfirmText.md5Hashed() ?: ""
                }

                else -> {
                }
            }

            params.put("passwd", panelPasswordText) // Password
            params.put("passwd_confirm", panelPasswordConfirmText) // Password confirm
            params.put("country_code", mCountryCode) // Country
            params.put("phone", mPhoneEditText.text.toString()) // Phone Number

            if (FlavorFactory.getFlavorInstance().isSupportImeiRegistration()) {
                when (mMacSelectType) {
                    0 -> {
                        val mac = StringBuilder()
                            .append(mMac1.text.toString()).append(":")
                            .append(mMac2.text.toString()).append(":")
                            .append(mMac3.text.toString()).append(":")
                            .append(mMac4.text.toString()).append(":")
                            .append(mMac5.text.toString()).append(":")
                            .append(mMac6.text.toString()).toString()
                        params.put("mac", mac)
                    }

                    1 -> {
                        params.put("imei", mIMEIEditText.text.toString())
                    }
                }
            } else {
                if (!FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix()) {
                    val mac = StringBuilder()
                        .append(mMac1.text.toString()).append(":")
                        .append(mMac2.text.toString()).append(":")
                        .append(mMac3.text.toString()).append(":")
                        .append(mMac4.text.toString()).append(":")
                        .append(mMac5.text.toString()).append(":")
                        .append(mMac6.text.toString()).toString()

                    params.put("mac", mac)
                } else {

                    val headObject = String.format(
                        "%s%s:%s:%s",
                        "00:1d:94:",
                        mMac4.text.toString(),
                        mMac5.text.toString(),
                        mMac6.text.toString()
                    )
                    params.put("mac", headObject)
                }
            }

            params.put("panel_type", "security")
            params.put("login_entry", LoginEntry.getLoginEntryByAppType)

            if (FlavorFactory.getFlavorInstance().isAddBRPDTimeZone()) {
                val tz = TimeZone.getDefault()
                params.put("timezone", tz.id)
            }

            if (GlobalInfo.sRegisterNewPanelUser) {
                params.put("panel_name", mDeviceNameEditText.text.toString())
            }

            params.put("language", Helper.getDefaultLanguage())
            params.put("ui_language", Helper.getDefaultLanguage())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }


        sendRESTCommand(HomePortalCommands.REGISTER_PANEL,
            null,
            params,
            RegisterUserFragment2DoRegisterGXResponse(this, true, this, true),
            RegisterErrorListener(this),
            true,
            null)
    }
}
