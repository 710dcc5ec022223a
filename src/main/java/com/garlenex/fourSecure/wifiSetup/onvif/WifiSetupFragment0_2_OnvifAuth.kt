/*
 * The screen reads the chosen camera from its arguments, takes a login from the two fields and
 * posts an add-device learning request to the panel through LearningUtils. Only a response that
 * passes the server-error check moves the wizard on. The next step is chosen from
 * GlobalInfo.sWifiSetupType when the response arrives. A Hikvision camera is handed on through the
 * shared HikWifiSetupViewModel, any other camera through the next fragment's arguments.
 */
package com.garlenex.fourSecure.wifiSetup.onvif

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LearningUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.OnvifCamLearningInfo
import com.garlenex.fourSecure.models.OnvifDeviceInfo
import com.garlenex.fourSecure.models.User
import com.garlenex.fourSecure.wifiSetup.WifiSetupFragment1_QRCodeScanner
import com.garlenex.fourSecure.wifiSetup.hikvision.HikWifiSetupViewModel

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * ONVIF camera login: the user enters the camera's own user name and password, and the panel
 * adds the camera chosen in the camera list (argument onvif_cam_learning_info) with them. A
 * Hikvision camera (HV setup) then goes to the QR scanner for its cloud registration; any
 * other camera goes to the naming step with the device and the login as its arguments.
 */
class WifiSetupFragment0_2_OnvifAuth : OnvifWifiSetupFragment() {
    /**
     * These views are assigned in onCreateView, so the listeners that read them only run once the
     * view exists.
     */
    private lateinit var mUserEditText: EditText
    private lateinit var mPasswordEditText: EditText
    private lateinit var mNextButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_wifi_setup0_2_onvif_auth, container, false)

        // A missing argument, or one of another type, gives null: the header then shows an empty
        // string and Next does nothing.
        val camLearningInfo =
            arguments?.getSerializable(WifiSetupFragment0_1_OnvifCamList.EXTRA_KEY_ONVIF_CAM_LEARNING_INFO) as? OnvifCamLearningInfo

        view.findViewById<TextView>(R.id.device_name_text_view).text = camLearningInfo?.ip ?: ""
        mUserEditText = view.findViewById(R.id.username_edit_text)
        mPasswordEditText = view.findViewById(R.id.password_edit_text)
        mNextButton = view.findViewById(R.id.next_button)

        // Next is enabled only while a user name is entered; the password may be empty.
        mNextButton.isEnabled = false
        mUserEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                mNextButton.isEnabled = !s.isNullOrEmpty()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        mNextButton.setOnClickListener {
            // Without a chosen camera there is nothing to add, so the click is ignored even though
            // the button may be enabled.
            if (camLearningInfo == null) return@setOnClickListener
            UIHelper.hideSoftKeyboard(requireActivity())
            // The password is sent exactly as typed, so an empty field gives an empty password.
            val user = User(mUserEditText.text.toString(), mPasswordEditText.text.toString())
            // copy keeps the list entry's id, type and name and only puts the new login into the
            // info sent to the panel.
            doAddDevice(camLearningInfo.copy(user = user), user)
        }

        return view
    }

    private fun doAddDevice(camLearningInfo: OnvifCamLearningInfo, user: User) {
        // The WeakReference lets the response find this fragment without the request holding it
        // alive.
        LearningUtils.doPostOnvifLearning(
            WeakReference(this),
            LearningUtils.PanelOperation.ADD_DEVICE,
            true,
            camLearningInfo,
            object : ApiCommandSender.OnSendCommandListener {
                override fun onPreExecute() {}

                override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // A response the check rejects returns here, so the user stays on this screen.
                    if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) return

                    // The panel knows the camera by its learning-list id ("DH:…", "HV:…").
                    val deviceInfo = OnvifDeviceInfo(
                        camLearningInfo.id, camLearningInfo.type, "", "", camLearningInfo.deviceName, false
                    )
                    // If the fragment is no longer attached when the response arrives, activity is
                    // null and no step follows.
                    val activity = activity as? SingleFragmentActivity ?: return
                    // The setup type is read when the response arrives, not when Next was clicked.
                    if (GlobalInfo.sWifiSetupType == Constants.WIFI_SETUP_ITEM_HV) {
                        // The QR scanner step gets no arguments, so the device must be stored here
                        // before the replace.
                        HikWifiSetupViewModel.onvifDeviceInfo = deviceInfo
                        UIHelper.replaceFragmentWithAnimationNext(activity, WifiSetupFragment1_QRCodeScanner.newInstance())
                    } else {
                        val fragment = WifiSetupFragment0_3_OnvifIPCamEdit.newInstance()
                        fragment.arguments = Bundle().apply {
                            // These keys must match the ones the naming step reads; every
                            // non-Hikvision camera uses the "dahua_" keys.
                            putSerializable("dahua_device_info", deviceInfo)
                            putSerializable("dahua_user", user)
                        }
                        UIHelper.replaceFragmentWithAnimationNext(activity, fragment)
                    }
                }

                override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                    // When ErrorHandler returns null no toast is shown, and the screen stays so
                    // the user can try again.
                    ErrorHandler.getErrorResponse(volleyError, command)?.let { UIHelper.showToast(it.message) }
                }
            }
        )
    }

    companion object {
        fun newInstance(): WifiSetupFragment0_2_OnvifAuth {
            return WifiSetupFragment0_2_OnvifAuth()
        }
    }
}
