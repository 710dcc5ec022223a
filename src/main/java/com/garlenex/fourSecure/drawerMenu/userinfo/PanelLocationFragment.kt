/*
 * Edits the panel's postal address and posts it to the home portal. onCreateView first binds the
 * fields and the state spinner, then fills them from the PanelLocationInfo in the host activity's
 * intent, then wires the buttons. This order is needed because the lateinit views and the adapter
 * must exist before they are filled. Save checks the address, city, state and zip code in that
 * order and stops at the first empty one with a toast. Otherwise it sends a USER_INFO_POST
 * command, and a success closes the activity. The spinner holds full state names, which are turned
 * into short forms for display and for the request.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.StateHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.HintBaseAdapter
import org.json.JSONObject

class PanelLocationFragment : CommandFragment() {

    private lateinit var mAddressEditText: EditText
    private lateinit var mAddressSecondEditText: EditText
    private lateinit var mCityEditText: EditText
    private lateinit var mZipCodeEditText: EditText
    private lateinit var mStateAdapter: HintBaseAdapter<String>
    private lateinit var mStateSpinner: Spinner

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_panel_location, container, false)

        initPanelLocationBlock(v, inflater)
        val activity = requireActivity()
        // Needs the extra put there by PanelLocationActivity.newIntent; if the extra is absent,
        // casting null to the non-null type throws.
        val panelLocationInfo = activity.intent.getSerializableExtra(PanelLocationActivity.EXTRA_PANEL_LOCATION) as PanelLocationInfo
        setupPanelLocationInfo(panelLocationInfo)
        initButtons(v)
        return v
    }

    private fun initPanelLocationBlock(v: View, inflater: LayoutInflater) {
        mAddressEditText = v.findViewById(R.id.address_text_field)
        mAddressSecondEditText = v.findViewById(R.id.address_text_field_second)
        mCityEditText = v.findViewById(R.id.city_text_field)
        mZipCodeEditText = v.findViewById(R.id.zip_code_text_field)

        // Reuses the account address label with " 2" appended, so the second line gets a distinct
        // hint without a string of its own.
        mAddressSecondEditText.hint = resources.getString(R.string.v2_account_address) + " 2"

        mStateSpinner = v.findViewById(R.id.state_spinner)
        // Inflated without a parent and handed to the adapter rather than attached to the layout
        // here.
        val spinnerCustomView = inflater.inflate(R.layout.spinner_custom_view, null, false)
        val states = StateHelper.getStates()
        mStateAdapter = object : HintBaseAdapter<String>(context, spinnerCustomView, states) {
            // At hiddenPosition the row shows the full state name with its icon hidden. Every
            // other row shows only the short form, so the closed spinner shows abbreviations while
            // the adapter's items stay full names.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val currentView = super.getView(position, convertView, parent)
                if (position == hiddenPosition) {
                    val hintIconImageView = currentView.findViewById<ImageView>(R.id.icon_image_view)
                    hintIconImageView.visibility = View.GONE

                    val hintTitleTextView = currentView.findViewById<TextView>(R.id.title_text_view)
                    hintTitleTextView.text = states[hiddenPosition]
                } else {
                    val textView = currentView.findViewById<TextView>(android.R.id.text1)
                    textView.text = StateHelper.mapStateToShortForm(states[position])
                }

                return currentView
            }
        }
        mStateAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        mStateSpinner.adapter = mStateAdapter
    }

    private fun setupPanelLocationInfo(panelLocationInfo: PanelLocationInfo) {
        mAddressEditText.setText(panelLocationInfo.address)
        mAddressSecondEditText.setText(panelLocationInfo.address2)
        mCityEditText.setText(panelLocationInfo.city)
        mZipCodeEditText.setText(panelLocationInfo.zipCode)
        // The adapter holds full names from StateHelper.getStates(), so the stored short form is
        // mapped back to a full name before it is looked up and selected.
        val index = mStateAdapter.getPosition(StateHelper.mapShortFormToState(panelLocationInfo.state))
        mStateSpinner.setSelection(index)
    }

    private fun initButtons(v: View) {
        val btnCancel = v.findViewById<Button>(R.id.btn_cancel)
        // Cancel closes the screen without validating or sending anything.
        btnCancel.setOnClickListener { finishCurrentActivity() }

        val btnSave = v.findViewById<Button>(R.id.btn_save)
        btnSave.setOnClickListener {
            val errorMsg = getString(R.string.v2_mg_required_cannot_be_blank)
            // Address
            var isRequiredCheckingPass: Boolean = Helper.isRequiredChecking(mAddressEditText.id)
            if (isRequiredCheckingPass) {
                // required checking fail
                if (mAddressEditText.text.toString().length == 0) {
                    UIHelper.showToast(errorMsg)
                    return@setOnClickListener
                }
            }

            // City
            isRequiredCheckingPass = Helper.isRequiredChecking(mCityEditText.id)
            if (isRequiredCheckingPass) {
                // required checking fail
                if (mCityEditText.text.toString().length == 0) {
                    UIHelper.showToast(errorMsg)
                    return@setOnClickListener
                }
            }

            // State Spinner
            isRequiredCheckingPass = Helper.isRequiredChecking(mStateSpinner.id)
            if (isRequiredCheckingPass) {
                // required checking fail
                if (mStateSpinner.selectedItemPosition == 0) {
                    UIHelper.showToast(errorMsg)
                    return@setOnClickListener
                }
            }

            // Zip code
            isRequiredCheckingPass = Helper.isRequiredChecking(mZipCodeEditText.id)
            if (isRequiredCheckingPass) {
                // required checking fail
                if (mZipCodeEditText.text.toString().length == 0) {
                    UIHelper.showToast(errorMsg)
                    return@setOnClickListener
                }
            }

            // All Pass!
            doPostUserInfo()
        }
    }

    private fun doPostUserInfo() {
        val commandType: String = HomePortalCommands.USER_INFO_POST
        val jsonRequest = JSONObject()
        jsonRequest.put("address", mAddressEditText.text.toString())
        jsonRequest.put("address2", mAddressSecondEditText.text.toString())
        jsonRequest.put("city", mCityEditText.text.toString())
        jsonRequest.put("zipcode", mZipCodeEditText.text.toString())
        // Turns the selected full state name back into the short form, which matches what
        // PanelLocationInfo stores.
        jsonRequest.put("state", StateHelper.mapStateToShortForm(mStateSpinner.selectedItem.toString()))
        // Only the FlavorNTactFlavor build adds syncPanelAddrTZ set to "1"; other flavors send
        // just the five address fields.
        if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
            jsonRequest.put("syncPanelAddrTZ", "1")
        }

        // The listener gets this fragment back as referencedFragment, so the cast below recovers
        // it and closes the activity once the post succeeds.
        val volleyResponseListener = object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val panelLocationFragment = referencedFragment as PanelLocationFragment
                panelLocationFragment.finishCurrentActivity()
            }
        }

        // Adds nothing to the base listener's error handling, and the screen stays open because
        // only the success path finishes the activity.
        val volleyErrorListener = object : VolleyErrorListener(this@PanelLocationFragment, true, commandType) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                // nothing to do beyond the default error handling
            }
        }

        // Sends the JSON built above with the session token from GlobalInfo.sToken.
        sendRESTCommand(commandType, GlobalInfo.sToken, jsonRequest, volleyResponseListener, volleyErrorListener, true, null)
    }

    companion object {

        fun newInstance(): PanelLocationFragment {
            return PanelLocationFragment()
        }
    }
}
