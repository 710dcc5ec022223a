package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorOFFlavor
import com.garlenex.fourSecure.flavor.FlavorSSAMFlavor
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.TimeZoneHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.HintBaseAdapter

class RegisterUserFragment2 : CommandFragment() {

    lateinit var mUsernameEditText: EditText

    lateinit var mPasswordEditText: EditText

    lateinit var mConfirmPasswordEditText: EditText

    lateinit var mEmailEditText: EditText

    private lateinit var mDeviceNameEditText: EditText

    private lateinit var mTimeZoneSpinner: Spinner
    private lateinit var mMac4: EditText
    private lateinit var mMac5: EditText
    private lateinit var mMac6: EditText
    /**
     * mMac1 to mMac3 are bound only in initEditTextFields when the flavor does not use the default
     * MAC prefix. Reading them otherwise throws UninitializedPropertyAccessException.
     */
    private lateinit var mMac1: EditText
    private lateinit var mMac2: EditText
    private lateinit var mMac3: EditText

    private lateinit var mPhoneNumberEditText: EditText
    private lateinit var mConfirmEmailEditText: EditText

    /**
     * Nullable, unlike the other fields. It is assigned only in initEditTextFields.
     */
    private var mPhoneEditText: EditText? = null

    private fun initEditTextFields(v: View) {
        mPasswordEditText = v.findViewById(com.garlenex.fourSecure.R.id.password_text_field)
        mUsernameEditText = v.findViewById(com.garlenex.fourSecure.R.id.username_text_field)
        mConfirmPasswordEditText =
            v.findViewById(com.garlenex.fourSecure.R.id.confirm_password_text_field)
        mEmailEditText = v.findViewById(com.garlenex.fourSecure.R.id.email_text_field)
        val flavor = FlavorFactory.getFlavorInstance()
        if (flavor.isShowConfirmEmail) {
            // Bound only when the flavor shows a confirm-email field. In any other case the
            // property stays uninitialized.
            mConfirmEmailEditText = v.findViewById(com.garlenex.fourSecure.R.id.confirm_email_text_field)
            mConfirmEmailEditText.visibility = View.VISIBLE
        }

        mPhoneEditText = v.findViewById(com.garlenex.fourSecure.R.id.phone_text_field)
        mMac4 = v.findViewById(com.garlenex.fourSecure.R.id.mac_address_4)
        mMac5 = v.findViewById(com.garlenex.fourSecure.R.id.mac_address_5)
        mMac6 = v.findViewById(com.garlenex.fourSecure.R.id.mac_address_6)

        val flavor1 = FlavorFactory.getFlavorInstance()
        if (flavor1.isHideRegisterPhone) {
            val phoneBlockView = v.findViewById<View>(com.garlenex.fourSecure.R.id.phone_block)
            phoneBlockView.visibility = View.GONE
        }
        mDeviceNameEditText = v.findViewById(com.garlenex.fourSecure.R.id.device_name_text_field)

        val iconRes: Int
        val hint: String
        if (GlobalInfo.sRegisterNewPanelUser) {
            iconRes = com.garlenex.fourSecure.R.drawable.icon_newuser_h
            when (AppType.current) {
                AppType._GX -> {
                    val flavor2 = FlavorFactory.getFlavorInstance()
                    hint = if (flavor2.isSupportBRPD) {
                        getString(com.garlenex.fourSecure.R.string.v2_setting_equipname_hint_care_alert)
                    } else {
                        getString(com.garlenex.fourSecure.R.string.v2_setting_name)
                    }
                }
                else -> {
                    hint = if (FlavorFactory.getFlavorInstance() is FlavorSSAMFlavor
                        || FlavorFactory.getFlavorInstance() is FlavorOFFlavor
                    ) {
                        getString(com.garlenex.fourSecure.R.string.v2_setting_name)
                    } else {
                        getString(com.garlenex.fourSecure.R.string.v2_setting_equipname_hint)
                    }
                }
            }
        } else {
            iconRes = com.garlenex.fourSecure.R.drawable.icon_newuser_vdp
            hint = getString(com.garlenex.fourSecure.R.string.v2_de_vdp_name)
            // When registering a non-panel user in the _GX app, the device name field is hidden.
            // It still gets its icon and hint below.
            if (AppType.current == AppType._GX) {
                mDeviceNameEditText.visibility = View.GONE
            }
        }
        mDeviceNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
        mDeviceNameEditText.hint = hint

        val flavor2 = FlavorFactory.getFlavorInstance()
        // This hides the field only while registering a new panel user. The non-panel case is
        // handled above.
        if (flavor2.isHideRegisterPanelName && GlobalInfo.sRegisterNewPanelUser) {
            mDeviceNameEditText.visibility = View.GONE
        }

        // With a custom MAC prefix the first three MAC parts become editable fields.
        val flavor3 = FlavorFactory.getFlavorInstance()
        if (!flavor3.isUsingDefaultMacPrefix) {
            mMac1 = v.findViewById(com.garlenex.fourSecure.R.id.mac_address_1_edit)
            mMac2 = v.findViewById(com.garlenex.fourSecure.R.id.mac_address_2_edit)
            mMac3 = v.findViewById(com.garlenex.fourSecure.R.id.mac_address_3_edit)
            mMac1.visibility = View.VISIBLE
            mMac2.visibility = View.VISIBLE
            mMac3.visibility = View.VISIBLE


            if (FlavorFactory.getFlavorInstance() is FlavorSecomMergeFlavor) {
                // These values are set before the text watchers below are attached, so prefilling
                // two characters per field does not trigger the auto-advance and move focus.
                mMac1.setText("00")
                mMac2.setText("1d")
                mMac3.setText("94")
            }


            val oriMac1 = v.findViewById<TextView>(com.garlenex.fourSecure.R.id.mac_address_1)
            val oriMac2 = v.findViewById<TextView>(com.garlenex.fourSecure.R.id.mac_address_2)
            val oriMac3 = v.findViewById<TextView>(com.garlenex.fourSecure.R.id.mac_address_3)
            oriMac1.visibility = View.GONE
            oriMac2.visibility = View.GONE
            oriMac3.visibility = View.GONE
            // mMac6 gets no watcher because it is the last field and has nothing to advance to.
            // Focus moves only when the length is exactly 2, so pasting longer text does not
            // advance.
            val macFields = arrayOf(mMac1, mMac2, mMac3, mMac4, mMac5)
            for (macField in macFields) {
                macField.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Move on to the next MAC field once two digits are typed
                        if (s?.length == 2) {
                            when (macField) {
                                mMac1 -> mMac2.requestFocus()
                                mMac2 -> mMac3.requestFocus()
                                mMac3 -> mMac4.requestFocus()
                                mMac4 -> mMac5.requestFocus()
                                mMac5 -> mMac6.requestFocus()
                            }
                        }
                    }
                })
            }
        } else {
            // With the default prefix the first three parts are fixed labels, so only the fourth
            // and fifth fields chain forward.
            val macFields = arrayOf(mMac4, mMac5)
            for (macField in macFields) {
                macField.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Move on to the next MAC field once two digits are typed
                        if (s?.length == 2) {
                            when (macField) {
                                mMac4 -> mMac5.requestFocus()
                                mMac5 -> mMac6.requestFocus()
                            }
                        }
                    }
                })
            }
        }

        // Enter is consumed on both key down and key up, but focus moves only on ACTION_UP, so one
        // press advances once. The target is the first editable MAC field, which depends on the
        // prefix mode set up above.
        mEmailEditText.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    val flavor4 = FlavorFactory.getFlavorInstance()
                    if (flavor4.isUsingDefaultMacPrefix) {
                        mMac4.requestFocus()
                    } else {
                        mMac1.requestFocus()
                    }
                }
                true
            } else {
                false
            }
        }
    }

    private fun checkMacAddress() {
        // Only emptiness is checked, not length or hex content. The method returns nothing and
        // only shows a toast when any of the six parts is empty.
        if (!mMac1.text.toString().isEmpty()
            && !mMac2.text.toString().isEmpty()
            && !mMac3.text.toString().isEmpty() && !mMac4.text.toString().isEmpty() && !mMac5.text.toString()
                .isEmpty() && !mMac6.text.toString().isEmpty()
        ) {
            return
        }
        val message = getString(com.garlenex.fourSecure.R.string.v2_mg_required_mac)
        UIHelper.showToast(message)
    }

    private fun initPhoneNumberBlock(v: View) {
        if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact) {
            val phoneBlockView = v.findViewById<View>(com.garlenex.fourSecure.R.id.phone_block)
            // INVISIBLE keeps the phone block's space in the layout, unlike the GONE used when the
            // flavor hides the register phone.
            phoneBlockView.visibility = View.INVISIBLE
        }
        val phoneNumberBlockView = v.findViewById<View>(com.garlenex.fourSecure.R.id.phone_number_block)
        if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact) {
            phoneNumberBlockView.visibility = View.VISIBLE
        } else {
            phoneNumberBlockView.visibility = View.GONE
        }
        val countryEditText: EditText =
            v.findViewById<View>(com.garlenex.fourSecure.R.id.country_text_field) as EditText
        // Stays empty when the flavor has no locked country code. Otherwise the text is
        // "<lockCountryCode> - <code of the CountryCode with that name>". valueOf needs that exact
        // name.
        var countryTextFields = ""
        if (FlavorFactory.getFlavorInstance().lockCountryCode != null) {
            val countryCode = FlavorFactory.getFlavorInstance().lockCountryCode
            countryTextFields = "$countryCode - ${CountryCode.valueOf(countryCode.toString()).code}"
        }
        countryEditText.setText(countryTextFields)
        mPhoneNumberEditText =
            v.findViewById<View>(com.garlenex.fourSecure.R.id.phone_number_text_field) as EditText
    }

    private fun initTimeZoneSpinner(v: View) {
        mTimeZoneSpinner = v.findViewById(com.garlenex.fourSecure.R.id.time_zone_spinner)
        val flavor = FlavorFactory.getFlavorInstance()
        if (flavor.isShowTimeZone) {
            mTimeZoneSpinner.visibility = View.VISIBLE
        } else {
            mTimeZoneSpinner.visibility = View.GONE
        }
        val timeZoneCustomSpinnerLayout = LayoutInflater.from(context)
            .inflate(com.garlenex.fourSecure.R.layout.spinner_custom_view, null, false)
        val timeZoneArrayList = TimeZoneHelper.getTimeZones()
        val timeZoneDropDownAdapter: HintBaseAdapter<String> =
            object : HintBaseAdapter<String>(
                context,
                timeZoneCustomSpinnerLayout,
                timeZoneArrayList
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    // At hiddenPosition the collapsed spinner shows that list entry as its title,
                    // with the icon hidden. Other positions are left as the base adapter renders
                    // them.
                    if (position == this.hiddenPosition) {
                        val iconImageView =
                            view.findViewById<ImageView>(com.garlenex.fourSecure.R.id.icon_image_view)
                        iconImageView.setImageResource(com.garlenex.fourSecure.R.drawable.icon_timezone)
                        iconImageView.visibility = View.GONE
                        val titleTextView =
                            view.findViewById<TextView>(com.garlenex.fourSecure.R.id.title_text_view)
                        titleTextView.text = timeZoneArrayList[this.hiddenPosition]
                    }
                    return view
                }
            }
        timeZoneDropDownAdapter.setDropDownViewResource(com.garlenex.fourSecure.R.layout.wifi_setup_spinner_text_dropdown)
        mTimeZoneSpinner.adapter = timeZoneDropDownAdapter
    }

    companion object {
        fun newInstance(): RegisterUserFragment2 {
            return RegisterUserFragment2()
        }
    }
}
