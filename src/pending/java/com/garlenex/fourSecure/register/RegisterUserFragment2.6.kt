package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.RegisterUser

class RegisterUserFragment2 : CommandFragment() {

    var mRegisterUser:RegisterUser? = null
    lateinit var mUsernameEditText: EditText
    lateinit var mPasswordEditText: EditText
    lateinit var mConfirmPasswordEditText: EditText
    lateinit var mEmailEditText: EditText
    private lateinit var mCountryCodeSpinnerPrompt:TextView
    private lateinit var mCountryCodeSpinner:Spinner
    lateinit var mMobilePhoneEditText: EditText
    private lateinit var mCountryCodeEditTextBlock:View
    lateinit var mCountryCodeEditText: EditText
    lateinit var mLandlineEditText: EditText
    lateinit var mFirstNameEditText: EditText
    lateinit var mLastNameEditText: EditText
    lateinit var mStreetAddressEditText: EditText
    lateinit var mStateEditText: EditText
    lateinit var mZIPcodeEditText: EditText

    lateinit var mWrongUserIDTextView:TextView
    private lateinit var mWrongPasswordTextView:TextView
    private lateinit var mWrongConfirmPWTextView:TextView
    private lateinit var mWrongEmailTextView:TextView
    private lateinit var mWrongMobileTextView:TextView

    lateinit var mPageOneBlock:View
    lateinit var mPageTwoBlock:View
    private lateinit var mPageThreeBlock:View


    private lateinit var mStepdot1: ImageView
    private lateinit var mStepdot2: ImageView
    lateinit var mStepdot3: ImageView
    private lateinit var mStepdot4: ImageView
    private lateinit var mNextButton:Button

    private val TAG_PAGEONE = 1
    val TAG_PAGETWO = 2
    private val TAG_PAGETHREE = 3
    var mPagePosition = TAG_PAGEONE


    private fun initBPRegister(v:View){

        mPageOneBlock = v.findViewById(R.id.register_first_block)
        mPageTwoBlock = v.findViewById(R.id.register_second_block)
        mPageThreeBlock = v.findViewById(R.id.register_third_block)

        mStepdot1 = v.findViewById(R.id.step1_dot)
        mStepdot2 = v.findViewById(R.id.step2_dot)
        mStepdot3 = v.findViewById(R.id.step3_dot)
        mStepdot4 = v.findViewById(R.id.step4_dot)

        // Loaded once here and reused on every click of the next button.
        val hidefromleft = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)
        val enterfromright = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)

        mNextButton = v.findViewById(R.id.next_button)

        mNextButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Page one advances only when its fields pass and doCheckUserID runs. Page two
                // moves on to page three with no field check. Page three submits only when its
                // fields pass.
                if(mPagePosition == TAG_PAGEONE){
                    if(doCheckPageOneEditText()){
                       doCheckUserID()
                    }
                } else if(mPagePosition == TAG_PAGETWO){
                    // The exit and enter animations start just before the visibility switch, so
                    // both blocks animate as page three is revealed.
                    mPageTwoBlock.startAnimation(hidefromleft)
                    mPageThreeBlock.startAnimation(enterfromright)

                    mPageTwoBlock.visibility = View.GONE
                    mPageThreeBlock.visibility = View.VISIBLE
                    mNextButton.setText(R.string.v2_submit)
                    mStepdot4.setImageResource(R.drawable.icon_step_1)
                    // From here on the button acts as submit, so further clicks go to the page
                    // three branch.
                    mPagePosition = TAG_PAGETHREE
                } else if(mPagePosition == TAG_PAGETHREE){
                    if(doCheckPageThreeEditText()){
                        doRegisterPanel()
                    }
                }
            }
        })

        // Must be assigned before initPageOne, whose spinner listener dereferences it.
        mRegisterUser = RegisterUser()

        initPageOne(v)

        initPageTwo(v)

        initPageThree(v)

    }

    private fun initPageOne(v : View){
        mUsernameEditText = v.findViewById(R.id.userid_editText)
        mPasswordEditText = v.findViewById(R.id.password_editText)
        mConfirmPasswordEditText = v.findViewById(R.id.password_confirm_editText)
        mEmailEditText = v.findViewById(R.id.email_editText)
        mCountryCodeSpinner = v.findViewById(R.id.countrycode_spinner)
        mCountryCodeSpinnerPrompt = v.findViewById(R.id.countrycode_spinner_prompt)
        mMobilePhoneEditText = v.findViewById(R.id.mobilephone_editText)
        mLandlineEditText = v.findViewById(R.id.landline_editText)

        mCountryCodeEditTextBlock = v.findViewById(R.id.cointrycode_edittext_block)
        // The free-text country code block starts hidden. Its field still gets a watcher below.
        mCountryCodeEditTextBlock.visibility = View.GONE
        mCountryCodeEditText = v.findViewById(R.id.countrycode_editText)

        mWrongUserIDTextView = v.findViewById(R.id.userid_error_text)
        mWrongPasswordTextView = v.findViewById(R.id.password_error_text)
        mWrongConfirmPWTextView = v.findViewById(R.id.password_confirm_error_text)
        mWrongEmailTextView = v.findViewById(R.id.email_error_text)
        mWrongMobileTextView = v.findViewById(R.id.mobilephone_error_text)

        //textwatcher(for wrongedittext failed) bind
        listOf(mPasswordEditText, mConfirmPasswordEditText,mEmailEditText,mCountryCodeEditText,
            mMobilePhoneEditText, mLandlineEditText).forEach{
            it.addTextChangedListener(PageOneTextWatcher(it,this))
        }

        // Countries come from initCountryCodeSpinner only when the flavor loads them by API and
        // does not show the phone number. Otherwise the bundled array is used.
        val isEncom = (FlavorFactory.getFlavorInstance().isGotCountriesByApi && !FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact )

        if (isEncom){
            initCountryCodeSpinner(v)
        }else{
            val countries = resources.getStringArray(R.array.bp_country_code_array)
            // Sorts the country names in place before the labels are built, so spinner position i
            // and countries[i] name the same country.
            countries.sortWith(Comparator { first, second -> first.compareTo(second) })
            val countryCodes = arrayOfNulls<String>(countries.size)
            for (i in countries.indices) {
                // Spaces are stripped so a name like "New Zealand" looks up the constant
                // NewZealand. A name with no matching CountryCode constant makes valueOf throw
                // IllegalArgumentException. Labels read as "<name> - <code>".
                countryCodes[i] = countries[i] + " - " + CountryCode.valueOf(countries[i].replace(" ", "")).code

            }
            val ca = ArrayAdapter<String>(context, R.layout.spinner_text_left_aligned, countryCodes)
            mCountryCodeSpinner.adapter = ca
            mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // The position indexes the sorted countries array, the same order the adapter
                    // was built from. mRegisterUser is assigned in initBPRegister before
                    // initPageOne runs, so the !! finds a value.
                    mRegisterUser!!.setMCountryCode(CountryCode.valueOf(countries[position].replace(" ", "")).code)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }




        mCountryCodeSpinnerPrompt.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // The prompt hides itself and opens the spinner's dropdown in its place.
                view.visibility = View.GONE
                mCountryCodeSpinner.performClick()
            }
        })

    }
    private fun initPageTwo(v : View) {
        mFirstNameEditText = v.findViewById(R.id.firstname_editText)
        mLastNameEditText = v.findViewById(R.id.lastname_editText)
        mStreetAddressEditText = v.findViewById(R.id.address_editText)
        mStateEditText = v.findViewById(R.id.state_editText)
        mZIPcodeEditText = v.findViewById(R.id.zip_editText)


        //textwatcher(for wrongedittext failed) bind
        listOf(mFirstNameEditText,mLastNameEditText,mStreetAddressEditText,
            mStateEditText,mZIPcodeEditText).forEach{
            it.addTextChangedListener(PageTwoTextWatcher(it,this))
        }
    }

    /**
     * A nested, not inner, class, so it reaches the fragment's fields through mRegister.
     */
    private class PageOneTextWatcher(private val mEditText:EditText,val mRegister:RegisterUserFragment2) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        /**
         * An empty field gets the error background. Any content restores the normal one, whether
         * or not the content is valid.
         */
        override fun afterTextChanged(editable: Editable) {
            val check = mEditText.text.isNotEmpty()
            if(check){
                mEditText.setBackgroundResource(R.drawable.reg_edit_text)
            }else{
                mEditText.setBackgroundResource(R.drawable.reg_edit_text_error)
            }
            // Error labels are only ever hidden here, once the value passes. Showing them is left
            // to the page checks.
            when(mEditText){
                mRegister.mPasswordEditText ->{
                    if(Utils.isValidPassword(mRegister.mPasswordEditText.text.toString())){
                        mRegister.mWrongPasswordTextView.visibility = View.GONE
                    }
                }
                mRegister.mConfirmPasswordEditText ->{
                    if(Utils.isValidPassword(mRegister.mConfirmPasswordEditText.text.toString())){
                        mRegister.mWrongConfirmPWTextView.visibility = View.GONE
                    }
                }
                mRegister.mEmailEditText ->{
                    if(Utils.isValidEmail(mRegister.mEmailEditText.text.toString())){
                        mRegister.mWrongEmailTextView.visibility = View.GONE
                    }
                }
                mRegister.mMobilePhoneEditText ->{
                    val mainDigit=mRegister.mMobilePhoneEditText.text.toString().take(1)
                    // The mobile error clears only for exactly 10 characters starting with "4",
                    // e.g. "4123456789".
                    if(mainDigit=="4" && mRegister.mMobilePhoneEditText.text.toString().length==10){
                        mRegister.mWrongMobileTextView.visibility = View.GONE
                    }
                }
            }
        }
    }

    private class PageTwoTextWatcher(private val mEditText:EditText,val mRegister:RegisterUserFragment2) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        /**
         * An empty field gets the error background. No format is checked for page two fields.
         */
        override fun afterTextChanged(editable: Editable) {
            // Restores the normal background once the field has content again
            if(mEditText.text.isNotEmpty()){
                mEditText.setBackgroundResource(R.drawable.reg_edit_text)
            }else{
                mEditText.setBackgroundResource(R.drawable.reg_edit_text_error)
            }
        }
    }
}
