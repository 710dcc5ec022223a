package com.garlenex.fourSecure.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.RegisterUser

// Second part of registration form
class RegisterUserFragment2 : CommandFragment() {

    internal lateinit var mRegisterUser: RegisterUser
    internal lateinit var mWrongUserIDTextView: TextView

    internal lateinit var mUsernameEditText: EditText
    internal lateinit var mPasswordEditText: EditText
    internal lateinit var mStreetAddressEditText: EditText
    internal lateinit var mStateEditText: EditText
    internal lateinit var mZIPcodeEditText: EditText
    private lateinit var mPanelZipCodeEditText: EditText
    private lateinit var mPanelStreetAddressEditText: EditText

    private lateinit var mPhoneNumberEditText: EditText
    internal lateinit var mStepdot3: ImageView
    private lateinit var mStepdot4: ImageView
    private lateinit var mTimeZoneSpinner: Spinner

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this the fragment's options-menu callbacks are not invoked.
        setHasOptionsMenu(true)
        val flavor = FlavorFactory.getFlavorInstance()
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(
                if (flavor.isShowBlaupunktFirstTimeRegistration()) R.layout.fragment_new_user_step2_bp else R.layout.fragment_new_user_setup2,
                container, false)

        val flavorInstance = FlavorFactory.getFlavorInstance()

        // The same flavor flag chose the layout above, so each init path runs only against the
        // layout it was inflated for.
        if (!flavorInstance.isShowBlaupunktFirstTimeRegistration()) {
            initButtons(rootView)
            initEditTextFields(rootView)
            initOthers(rootView)
            val flavorBase = FlavorFactory.getFlavorInstance()
            // The MAC/IMEI selector is set up only for flavors that support IMEI registration.
            if (flavorBase.isSupportImeiRegistration())
                initMacImeiSelector(rootView)
            initPhoneNumberBlock(rootView)
            initTimeZoneSpinner(rootView)
            initFullNameBlock(rootView)
            initPanelLocationBlock(rootView)
        }
        else {
            initBPRegister(rootView)
        }

        return rootView
    }

}
