package com.garlenex.fourSecure.register

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.StateHelper
import com.garlenex.fourSecure.models.HintBaseAdapter
import com.garlenex.fourSecure.models.RegisterUser

class RegisterUserFragment2 : CommandFragment() {

    internal var mRegisterUser: RegisterUser? = null

    private lateinit var mSubmitButton: Button

    private lateinit var mNextButton: Button

    //Full Name
    internal lateinit var mFirstNameEditText: EditText

    internal lateinit var mLastNameEditText: EditText

    //Panel Location
    private lateinit var mPanelStreetAddressEditText: EditText



    private lateinit var mPanelStreetAddressSecondEditText: EditText

    private lateinit var mPanelCityEditText: EditText

    private lateinit var mPanelStateSpinner : Spinner

    private lateinit var mPanelZipCodeEditText: EditText

    private lateinit var mAgreesTerms: CheckBox

    private lateinit var mCountryCodeSpinner : Spinner

    private lateinit var mToS : TextView

    private var mCountryCode : String? = null

//MAC && IMEI

    private lateinit var mMacTitle :  TextView

    private lateinit var mMacBlock : View

    private lateinit var mIMEIBlock : View

    private lateinit var mIMEIEditText : EditText

    private lateinit var mMacIMEISelectorBlock : View

    private lateinit var mMacIMEISelector : Spinner

    private var mMacSelectType : Int = 0


    /**
     * The name fields are assigned only when isShowFullName() is true; otherwise reading them
     * throws UninitializedPropertyAccessException.
     */
    private fun initFullNameBlock(v: View) {
        if ( FlavorFactory.getFlavorInstance().isShowFullName() ){
            v.findViewById<View>(R.id.full_name_block).visibility = if(FlavorFactory.getFlavorInstance().isShowFullName()) View.VISIBLE else View.GONE
            mFirstNameEditText = v.findViewById<EditText>(R.id.first_name_text_field)
            mLastNameEditText = v.findViewById<EditText>(R.id.last_name_text_field)
        }
    }

    private fun initPanelLocationBlock(v: View) {
        v.findViewById<View>(R.id.panel_location_block).visibility = if(FlavorFactory.getFlavorInstance().isShowPanelLocation()) View.VISIBLE else View.GONE
        mPanelStreetAddressEditText = v.findViewById<EditText>(R.id.address_text_field)
        mPanelStreetAddressSecondEditText = v.findViewById<EditText>(R.id.address_text_field_second)
        mPanelCityEditText = v.findViewById<EditText>(R.id.city_text_field)
        mPanelZipCodeEditText = v.findViewById<EditText>(R.id.zip_code_text_field)
        // The second address line reuses the address label with " 2" appended, e.g. "Address 2".
        mPanelStreetAddressSecondEditText.hint = resources.getString(R.string.v2_account_address) + " 2"
        mPanelStateSpinner = v.findViewById<Spinner>(R.id.state_spinner)
        // Inflated with no parent and not attached; the adapter receives it as a standalone view.
        val spinnerCustomView = LayoutInflater.from(context).inflate(R.layout.spinner_custom_view, null, false)
        val states = StateHelper.getStates()
        val adapter = object : HintBaseAdapter<String>(context, spinnerCustomView, states) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val ret = super.getView(position, convertView, parent)
                // At hiddenPosition the full state name is shown with the icon hidden; every other
                // row shows the short form from StateHelper.mapStateToShortForm.
                if (position == hiddenPosition) {
                    val item = states[hiddenPosition]
                    ret.findViewById<ImageView>(R.id.icon_image_view).visibility = View.GONE
                    val titleTextView = ret.findViewById<TextView>(R.id.title_text_view)
                    titleTextView.text = item
                } else {
                    val item = states[position]
                    val text1 = ret.findViewById<TextView>(android.R.id.text1)
                    text1.text = StateHelper.mapStateToShortForm(item)
                }
                return ret
            }
        }
        adapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        mPanelStateSpinner.adapter = adapter
    }

    /**
     * In the Blaupunkt flavor only mNextButton is gated, and only while its label reads v2_submit;
     * in the other flavors mSubmitButton always follows the checkbox.
     */
    private fun checkInfoForEnablingSubmitButton() {
        if ( FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration()  ){
            //check agree TOS
            if ( mNextButton.text.toString() == resources.getString(R.string.v2_submit)){
                mNextButton.isEnabled  = mAgreesTerms.isChecked
            }
        }
        else{
            mSubmitButton.isEnabled  = mAgreesTerms.isChecked
            if ( mSubmitButton.isEnabled){
                // Multiplying by opaque white leaves every pixel unchanged, so the enabled button
                // shows its normal background.
                mSubmitButton.background.setColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.MULTIPLY)
            }
            else if ( mSubmitButton.isEnabled == false ){
                // Alpha 0x99 is 153/255, about 60%, so the disabled button's background is drawn
                // dimmed.
                mSubmitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
            }
        }
    }


    private fun initOthers(v: View) {
        mAgreesTerms = v.findViewById<CheckBox>(R.id.agree_terms_checkBox)
        mAgreesTerms.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                checkInfoForEnablingSubmitButton()
            }
        })

        // The link target comes from the flavor and the link text from string resources.
        val tosLink = "<a href=" + FlavorFactory.getFlavorInstance().getTOSLink() + ">" +
                getString(R.string.v2_terms_and_conditions) + "</a>"

        mToS = v.findViewById<TextView>(R.id.tos_label)
        // Without LinkMovementMethod the anchor is rendered but tapping it does nothing.
        mToS.movementMethod = LinkMovementMethod.getInstance()
        // The one-argument fromHtml is deprecated from API 24, so FROM_HTML_MODE_LEGACY is passed
        // there to keep the same parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mToS.text = Html.fromHtml(tosLink,Html.FROM_HTML_MODE_LEGACY )
        } else {
            mToS.text = Html.fromHtml(tosLink)
        }

        // The country spinner is set up only in this case; otherwise mCountryCodeSpinner stays
        // unassigned and must not be read.
        if ( FlavorFactory.getFlavorInstance().isGotCountriesByApi()
            && FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact() == false ){
            initCountryCodeSpinner(v)
        }
    }

    private fun initCountryCodeSpinner(v: View) {
        mCountryCodeSpinner = v.findViewById<Spinner>(R.id.countrycode_spinner)
        val adapter =
            if ( FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration()  ){
                CountryCodeAdapter(context, R.layout.spinner_text_left_aligned, android.R.id.text1)
            }
            else{
                CountryCodeAdapter(context, R.layout.spinner_register_phone, android.R.id.text1)
            }
        mCountryCodeSpinner.adapter = adapter

        if ( FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration() ){
            mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    val countryCodeInfo = parent.getItemAtPosition(position) as CountryInfo
                    val code = countryCodeInfo.code
                    // A Spinner reports its first item once laid out, so mRegisterUser must be set
                    // before then or this throws a NullPointerException.
                    mRegisterUser!!.mCountryCode= code
                    // The manual country code field is only shown when the selected country has no code
                    mCountryCodeEditTextBlock.visibility = if ( code.isEmpty() ) View.VISIBLE else View.GONE
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
        else{
            mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    val countryCodeInfo = parent.getItemAtPosition(position) as CountryInfo
                    val code = countryCodeInfo.code
                    // In this flavor the code is kept on the fragment rather than on
                    // mRegisterUser.
                    mCountryCode = code
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
        // The adapter starts empty; each delivered list replaces its contents, and clearing first
        // keeps a repeated delivery from duplicating entries.
        getCountriesByDealerId(this, object : OnGetStaticCountryCodeListener {
            override fun onGetStaticCountryCode(countries: List<CountryInfo>) {
                adapter.clear()
                adapter.addAll(countries)
                adapter.notifyDataSetChanged()
            }
        })
    }

    private fun initMacImeiSelector(v: View) {
        mMacIMEISelectorBlock = v.findViewById(R.id.mac_imei_spinner_block)
        mMacIMEISelector = v.findViewById<Spinner>(R.id.mac_imei_spinner)
        mMacBlock = v.findViewById(R.id.mac)
        mIMEIBlock = v.findViewById(R.id.imei_edittext_block)
        mIMEIEditText = v.findViewById<EditText>(R.id.imei_edittext)
        mMacTitle = v.findViewById<TextView>(R.id.mac_label)
        mMacTitle.text = "MAC/IMEI"

        // MAC (type 0) is the starting choice until the selector reports an item.
        mMacIMEISelectorBlock.visibility = View.VISIBLE
        mMacSelectType = 0

        val adapter = ArrayAdapter.createFromResource(context, R.array.registration_mac_imei, R.layout.spinner_left_registration)
        adapter.setDropDownViewResource(R.layout.spinner_left_registration)
        mMacIMEISelector.adapter = adapter
        mMacIMEISelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // 0: MAC input, 1: IMEI input
                when (position) {
                    0 -> {
                        mMacBlock.visibility = View.VISIBLE
                        mIMEIBlock.visibility = View.INVISIBLE
                        mMacSelectType = 0
                        mIMEIEditText.text.clear()
                    }
                    1 -> {
                        mIMEIBlock.visibility = View.VISIBLE
                        mMacBlock.visibility = View.INVISIBLE
                        mMacSelectType = 1
                        //clear
                        mMac1.text.clear()
                        mMac2.text.clear()
                        mMac3.text.clear()
                        mMac4.text.clear()
                        mMac5.text.clear()
                        mMac6.text.clear()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

}
