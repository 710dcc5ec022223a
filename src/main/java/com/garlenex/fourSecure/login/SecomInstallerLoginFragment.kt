/*
 * Shows an installer login form and posts the username, installer code and password, form-encoded,
 * to the installer login endpoint through a Volley queue built for this one request. A JSON reply
 * that passes the server check and carries a token fills GlobalInfo with session data, sets the
 * websocket topic and starts MainActivity; a refused login turns both fields red instead. The
 * views must be bound in onCreateView before doLogin runs, because both the request body and the
 * response handler read them. Both listeners clear the command-sent dialog shown before sending
 * and stop the queue.
 */
package com.garlenex.fourSecure.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

class SecomInstallerLoginFragment : CommandFragment() {
  companion object {
    /**
     * Compared with the reply's "level" string; only a match changes sSecomUserLevel (to Normal),
     * and any other value leaves it as it was.
     */
    private const val LEVEL_NORMAL = "9"
    private const val LEVEL_MANAGER = "0"

    fun instance(): SecomInstallerLoginFragment {
      return SecomInstallerLoginFragment()
    }
  }

  private lateinit var mUsernameEditText: AutoCompleteTextView

  private lateinit var mPasswordEditText: EditText

  private lateinit var mWrongPasswordTextView: TextView

  private lateinit var mInstallerCodeEditText: EditText

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    val view: View = inflater.inflate(R.layout.fragment_installer_login, container, false)

    mWrongPasswordTextView = view.findViewById(R.id.wrong_password_reminder_text_view)
    mUsernameEditText = view.findViewById(R.id.username_text_field)
    mPasswordEditText = view.findViewById(R.id.password_text_field)
    mInstallerCodeEditText = view.findViewById(R.id.installer_code_text_field)

    val submitButton: Button = view.findViewById(R.id.submit_button)
    submitButton.setOnClickListener {
      doLogin()
    }

    val cancelButton: Button = view.findViewById(R.id.cancel_button)
    cancelButton.setOnClickListener { requireActivity().finish() }

    return view
  }

  /**
   * Each attempt builds a new queue whose stack is given the package name and version code joined
   * by a slash, for example "package/12". The URL is the base_url resource with
   * "installer/login_m2m" appended.
   */
  private fun doLogin() {
    val appPackageName = requireContext().packageName
    val version = requireContext().packageManager.getPackageInfo(appPackageName, 0).versionCode
    val stack = OwnHttpClientStack("$appPackageName/$version")
    val queue = Volley.newRequestQueue(requireContext(), stack)
    val url: String = UIHelper.getResString(R.string.base_url) + "installer/login_m2m"

    val request = object : StringRequest(Request.Method.POST, url, Response.Listener { response ->
      if (response != null) {
        // A body that is not valid JSON is logged and treated like a rejected reply, so only the
        // dialog is cleared.
        val jsonObject = try {
          JSONObject(response)
        } catch (e: JSONException) {
          Helper.logExecptionStackTrace(e)
          null
        }
        // A reply that passes the check but lacks "token" does nothing beyond clearing the dialog
        // and stopping the queue.
        if (jsonObject != null && checkCommandResponseAndShowServerErrorToast(jsonObject)) {
          if (jsonObject.has("token")) {
            // A missing required key such as "data", "mac" or "ws_topic" throws here; the
            // exception is logged and no activity starts, but GlobalInfo fields assigned before
            // that key keep their new values.
            try {
              GlobalInfo.sToken = jsonObject.getString("token")
              val userDataObject = jsonObject.getJSONObject("data")
              GlobalInfo.sIsMasterUser = true
              GlobalInfo.sXML_Version = userDataObject.getString("xml_version").toInt()
              // The user ID is taken from what was typed, not from the reply.
              GlobalInfo.sUserID = mUsernameEditText.text.toString()
              GlobalInfo.sMacID = userDataObject.getString("mac")
              GlobalInfo.sId = userDataObject.getString("user_id")
              GlobalInfo.sBioActivated = userDataObject.getString("is_bio_activated")
              if (userDataObject.has("ipcam_view_time")) {
                GlobalInfo.sIpcamViewTime = userDataObject.getString("ipcam_view_time")
              }

              // isNull is true both for an absent key and for a JSON null, so either case skips
              // the level check.
              if (!userDataObject.isNull("level")) {
                val userLevel = userDataObject.getString("level")
                if (LEVEL_NORMAL == userLevel) {
                  GlobalInfo.sSecomUserLevel = LevelType.Normal
                }
              }

              if (userDataObject.has("temperature_format")) {
                GlobalInfo.sTempertureFormat = userDataObject.getString("temperature_format")
              }

              val topic = userDataObject.getString("ws_topic")
              WebsocketReceiver.getInstance().setTopic(topic)
              // The stored fingerprint-bound user is decrypted; a null result becomes "", which
              // cannot match a non-empty typed username.
              val lastFingerprintBindingUserId =
                  SharedPreferencesHelper(requireContext()).getFingerprintBindingUser("")
                      .decryptedWithAES128() ?: ""
              // When the reply's is_bio_activated is anything but "1", the session was flagged as
              // a fingerprint login and the bound user is the typed one, the saved login type is
              // reset to edit-text login.
              if (GlobalInfo.sBioActivated != "1" && GlobalInfo.sIsFingerprintLogin && lastFingerprintBindingUserId == mUsernameEditText.text.toString()) {
                SharedPreferencesHelper(requireContext()).putLoginType(Constants.LOGIN_FROM_EDITTEXT)
              }

              // fw_version is optional, so MainActivity receives "" when the reply omits it.
              val fwVersion: String = if (userDataObject.has("fw_version")) {
                userDataObject.getString("fw_version")
              } else {
                ""
              }

              startNewActivity(
                  true,
                  MainActivity.newIntentForLogin(requireContext(), fwVersion)
              )
            } catch (e: JSONException) {
              Helper.logExecptionStackTrace(e)
            }
          }
        }
      }
      // Runs for every successful HTTP reply, whether or not the login went through.
      clearCommandSentDialog()
      queue.stop()
    }, Response.ErrorListener { error ->
      clearCommandSentDialog()
      queue.stop()
      // Only a refusal from the server is shown as wrong credentials; no connection and server
      // errors are reported as such, as for the other commands.
      val status = error.networkResponse?.statusCode
      if (status == null) VolleyClient.handleVolleyClientError(url, error)
      else if (status >= 500) VolleyErrorListener.handleHTTPErrorCode(status)
      else loginWrongCredentials()
      Helper.logExecptionStackTrace(error)
    }
    ) {
      // For user "a b", code "12" and password "pw" under a Base64 flavor, the body is
      // "user_id=a+b&user_code=12&pw_encrypted=<type>&password=cHc%3D". pw_encrypted is only added
      // for Base64, and other flavors send the plain password, URL-encoded. If base64Encoded
      // returns null, an empty password is sent.
      override fun getBody(): ByteArray {
        var httpUrl: String
        httpUrl =
            ("user_id=" + URLEncoder.encode(mUsernameEditText.text.toString(), "UTF-8") + "&user_code=" + URLEncoder.encode(mInstallerCodeEditText.text.toString(), "UTF-8") + "&")
        var password = mPasswordEditText.text.toString()

        val flavor = FlavorFactory.getFlavorInstance()
        when (flavor.encodeType) {
          EncodeType.Base64 -> {
            httpUrl += "pw_encrypted=" + flavor.encodeType.type + "&"
            password = password.base64Encoded() ?: ""
          }
          else -> {
          }
        }

        httpUrl += "password=" + URLEncoder.encode(password, "UTF-8")
        return httpUrl.toByteArray(charset("UTF-8"))
      }
    }

    showCommandSentDialog()
    queue.add(request)
  }

  /**
   * Needs a left drawable on the password field, because its bounds are reused for both red icons.
   * The password is cleared but the username is kept so it can be corrected.
   */
  private fun loginWrongCredentials() {

    val defaultDrawable = mPasswordEditText.compoundDrawables[0]

    var drawable = ContextCompat.getDrawable(requireContext(), R.drawable.icon_pw_red)
    drawable?.bounds = defaultDrawable.bounds
    val drawable2 = ContextCompat.getDrawable(requireContext(), R.drawable.icon_username_red)
    drawable2?.bounds = defaultDrawable.bounds

    mPasswordEditText.setCompoundDrawables(drawable, null, null, null)
    mUsernameEditText.setCompoundDrawables(drawable2, null, null, null)
    mPasswordEditText.setText("")

    mPasswordEditText.tintWidget(R.color.wrongPW)
    mUsernameEditText.tintWidget(R.color.wrongPW)

    mWrongPasswordTextView.visibility = View.VISIBLE
  }

  /**
   * The background is wrapped and mutated before tinting, so views sharing the same drawable state
   * keep their color; the wrapped drawable is then set back as the background.
   */
  private fun View.tintWidget(color: Int) {
    var wrappedDrawable = this.background
    wrappedDrawable = DrawableCompat.wrap(wrappedDrawable)
    DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(requireContext(), color))
    this.background = wrappedDrawable
  }
}
