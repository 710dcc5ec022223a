/*
 * Lets the user edit their mobile phone as a country code plus a number, stored as one
 * "code-number" string in GlobalInfo.sUserInfo.mMobilePhone. onCreateView splits that stored
 * string into phone_code and phone_num, then initSpinner fills the country selector either from a
 * list fetched asynchronously or from resource arrays. phone_code is shared state: the parsed
 * value, the spinner listeners, the free-text code field and a flavor's locked code can each
 * overwrite it. Saving posts both parts as JSON, and only a successful response writes the joined
 * string back and closes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorBPFlavor
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.register.CountryCodeAdapter
import com.garlenex.fourSecure.register.CountryInfo
import com.garlenex.fourSecure.register.OnGetStaticCountryCodeListener
import com.garlenex.fourSecure.register.getCountriesByDealerId
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class UserPhoneFragment : PollingCommandFragment() {

    private lateinit var mSaveBtn: Button
    private lateinit var mCancelBtn: Button
    private lateinit var mPhoneEditText: EditText
    private lateinit var mSpinner: Spinner
    /**
     * nameArray and codeArray are parallel lists, so index i of each describes the same country;
     * they are filled only when countries do not come from the API.
     */
    private var nameArray = ArrayList<String>()
    private var codeArray = ArrayList<String>()
    /**
     * Holds the code sent on save; whichever source wrote it last wins.
     */
    private var phone_code : String = ""
    private var phone_num: String = ""
    private lateinit var mCountryCodeEditText: EditText
    /**
     * Evaluated once, when the fragment is constructed, so a later change to the login identity is
     * not seen.
     */
    private val isInstaller = GlobalInfo.sLoginIdentity == Constants.LOGIN_IDENTITY_INSTALLER

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_phone, container, false)

        mSaveBtn = view.findViewById(R.id.btn_save)
        mSaveBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                phone_num = mPhoneEditText.getText().toString()
                // An empty number is rejected only when Helper reports this field as required;
                // otherwise an empty phone is posted.
                if (Helper.isRequiredChecking(mPhoneEditText.id)) {
                    if (phone_num.isEmpty()) {
                        UIHelper.showToast(getString(R.string.v2_mg_required_mobile))
                        return
                    }
                }

                // Installers and ordinary users post the same payload to different endpoints.
                val cmd = if (isInstaller) HomePortalCommands.INSTALLER_INFO_POST else HomePortalCommands.USER_INFO_POST

                val jsonCommandData = JSONObject()
                try {
                    jsonCommandData.put("country_code", phone_code)
                    jsonCommandData.put("phone", phone_num)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // GlobalInfo is not touched here; the stored phone changes only in
                // UserInfoPostResponseListener after the server accepts the post.
                sendRESTCommand(
                    cmd, GlobalInfo.sToken, jsonCommandData,
                    UserInfoPostResponseListener(this@UserPhoneFragment, true),
                    UserInfoPostErrorListener(this@UserPhoneFragment, true,cmd),
                    true, null
                )
            }
        })

        mCancelBtn = view.findViewById(R.id.btn_cancel)
        mCancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finishCurrentActivity()
            }
        })
        mCountryCodeEditText = view.findViewById(R.id.country_code_edittext)
        // For the BP flavor the field is INVISIBLE rather than GONE, so it keeps its layout space
        // and the spinner listener can reveal it later; other flavors hide it entirely.
        mCountryCodeEditText.setVisibility(if (FlavorFactory.getFlavorInstance() is FlavorBPFlavor) View.INVISIBLE else View.GONE)
        mCountryCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Typing a code overwrites phone_code, and so does a later spinner selection, so
                // the last edit decides what is saved.
                phone_code = mCountryCodeEditText.text.toString()
            }
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        mPhoneEditText = view.findViewById(R.id.account_no_editText)
        mSpinner = view.findViewById(R.id.country_code)
        // The Blaupunkt flag picks which pair of arrays to read. The count comes from the name
        // array, so the code array must be at least as long or indexing fails. Codes are read as
        // ints and turned into strings, so they carry no leading zeros or plus sign.
        if (!FlavorFactory.getFlavorInstance().isGotCountriesByApi) {
            val country_code = if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) R.array.bp_country_code_array else R.array.country
            val country_array = if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) R.array.bp_country_code_no_array else R.array.country_code
            val count = resources.getStringArray(country_code).size
            for (i in 0 until count) {
                val name = resources.getStringArray(country_code)[i]
                val code = resources.getIntArray(country_array)[i].toString()
                nameArray.add(name)
                codeArray.add(code)
            }
        }

        // The stored mobile phone has the form "<country code>-<number>"
        val photone = GlobalInfo.sUserInfo.mMobilePhone
        // Splits at the first hyphen, so the number may contain more hyphens. For example,
        // "49-1234" gives code "49" and number "1234". With no hyphen, or a hyphen at index 0,
        // both values stay empty and the field is left blank.
        val pos = photone.indexOf("-", 0, true)
        if (pos > 0) {
            phone_num = photone.substring(pos + 1)
            mPhoneEditText.setText(phone_num)
            phone_code = photone.substring(0, pos)
        }
        // Runs after the stored code is parsed, so both branches can preselect it.
        initSpinner()
        return view
    }
    override fun onResume() {
        super.onResume()
    }
    private fun initSpinner() {
        if (FlavorFactory.getFlavorInstance().isGotCountriesByApi) {
            val adapter =
                CountryCodeAdapter(context, R.layout.spinner_text, android.R.id.text1)
            mSpinner.setAdapter(adapter)
            mSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // An entry with an empty code stands for a typed-in code, so phone_code is
                    // taken from the free-text field instead.
                    val code = (parent.getItemAtPosition(position) as CountryInfo).code
                    phone_code = if (code.isEmpty()) mCountryCodeEditText.text.toString() else code
                    if (FlavorFactory.getFlavorInstance() is FlavorBPFlavor) {
                        // For the BP flavor, the free-text field is shown only while that
                        // empty-code entry is selected.
                        mCountryCodeEditText.setVisibility(if (code.isEmpty()) View.VISIBLE else View.INVISIBLE)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            })
            // The adapter starts empty and is filled only when this asynchronous call responds.
            getCountriesByDealerId(
                this,
                object : OnGetStaticCountryCodeListener {
                    override fun onResponse(countryInfoList: ArrayList<CountryInfo>) {
                        adapter.setData(countryInfoList)
                        var pos = countryInfoList.indexOfFirst { x -> x.code == phone_code }
                        // Without a match, the fallback looks for the entry
                        // with an empty code, selects it, and copies the stored code into the
                        // free-text field. If that entry is also missing or first, the first item
                        // is selected.
                        if (pos < 0) {
                            pos = countryInfoList.indexOfFirst { x -> x.code.isEmpty() }
                            // The check pos <= 0 covers both a missing entry (-1) and an
                            // empty-code entry at index 0. In the index-0 case the stored code is
                            // not copied into the field.
                            if (pos <= 0) {
                                mSpinner.setSelection(0)
                            } else {
                                mSpinner.setSelection(pos)
                                mCountryCodeEditText.setText(phone_code)
                            }
                        } else {
                            mSpinner.setSelection(pos)
                        }
                    }

                    // On failure the spinner stays empty and phone_code keeps its parsed value.
                    override fun onErrorResponse(volleyError: VolleyError, command: String) {
                    }
                })
        } else {
            // Each label joins a name and its code as "name - code", in the same order as
            // codeArray, so positions line up.
            val sa: Array<String?> = arrayOfNulls(nameArray.size)
            for (i in sa.indices) {
                val name: String = nameArray[i]
                val code = codeArray[i]
                sa[i] = "$name - $code"
            }
            val adapter = ArrayAdapter<String?>(context, R.layout.spinner_text, sa)
            adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mSpinner.setAdapter(adapter)
            // A locked country code replaces the stored code and disables the spinner, so the user
            // cannot change it.
            if (FlavorFactory.getFlavorInstance().lockCountryCode != null) {
                phone_code = FlavorFactory.getFlavorInstance().lockCountryCode.code
                mSpinner.setEnabled(false)
            }
            // A match at index 0 and no match both end up selecting item 0.
            val pos = codeArray.indexOf(phone_code)
            if (pos > 0)
                mSpinner.setSelection(pos)
            else
                mSpinner.setSelection(0)
            mSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position indexes codeArray directly because the adapter labels were built in
                    // the same order.
                    phone_code = codeArray.get(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            })
        }
    }

    /**
     * Removes one leading zero and joins code and number with a hyphen, the same form onCreateView
     * parses. For example, code "49" and number "0171" become "49-171". It also changes phone_num
     * itself.
     */
    private fun updateMobilePhone() {

        if (phone_num.startsWith("0")) {
            phone_num = phone_num.removePrefix("0")
        }
        val value = String.format(Locale.getDefault(), "%s-%s", phone_code, phone_num)
        GlobalInfo.sUserInfo.mMobilePhone = value
    }

    /**
     * The cast assumes the listener was built with a UserPhoneFragment, as the save button does.
     * If the response check fails, nothing here runs.
     */
    private class UserInfoPostResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val phoneFragment = referencedFragment as UserPhoneFragment
                phoneFragment.updateMobilePhone()
                phoneFragment.finishCurrentActivity()
            }
        }
    }

    /**
     * This override does nothing, so on error the stored phone stays unchanged.
     */
    private class UserInfoPostErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, command: String) : VolleyErrorListener(outerclass, mShowProgressDialog, command) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }


    companion object {
        /**
         * Takes no arguments because all initial state comes from GlobalInfo.
         */
        fun newInstance() = UserPhoneFragment()
    }

}
