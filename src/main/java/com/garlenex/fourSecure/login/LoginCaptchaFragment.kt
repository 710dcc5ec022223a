/*
 * Shows a captcha image fetched for the user id passed in the hosting activity's intent, and posts
 * the typed answer back to the server. Creating the view reads the intent extras, wires the
 * buttons and a text watcher, then loads the first image. Each reload clears the stored cookie,
 * image and input. The cookie taken from the image response's Set-Cookie header is shared state
 * that the answer request sends back as its Cookie header. An accepted answer either shows a
 * dialog and returns to login, or closes the activity, depending on the entry type; a rejected one
 * shows an error message.
 */
package com.garlenex.fourSecure.login

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import org.json.JSONException
import org.json.JSONObject

import kotlin.text.Charsets

class LoginCaptchaFragment : CommandFragment() {
    companion object {
        fun newInstance(): LoginCaptchaFragment {
            return LoginCaptchaFragment()
        }
    }

    // Session cookie from the captcha image response, sent back with the captcha answer.
    internal var mCookie = ""
    /**
     * Read from the intent's "captcha_entry" extra; it decides which header views are hidden and
     * what happens after an accepted answer.
     */
    internal lateinit var mEntry: LoginCaptchaActivity.CaptchaEntry
    private lateinit var mSubmitButton: Button
    private lateinit var mCaptchaImage: ImageView
    private lateinit var mReloadButton: ImageView
    private lateinit var mCaptchaInputEditText: EditText
    private lateinit var mMessageTextView: TextView
    private lateinit var mUserId: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mEntry = requireActivity().intent.getSerializableExtra("captcha_entry") as LoginCaptchaActivity.CaptchaEntry
        // getStringExtra can return null, and Kotlin's toString on a null value gives the text
        // "null", which would then go into the captcha URL.
        mUserId = requireActivity().intent.getStringExtra("user_id").toString()

        val rootView = inflater.inflate(R.layout.fragment_login_captcha, container, false)
        // Only the LOGIN entry keeps the logo image and app name; every other entry hides both.
        if (mEntry != LoginCaptchaActivity.CaptchaEntry.LOGIN) {
            rootView.findViewById<ImageView>(R.id.imageView4).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.app_name_textview).visibility = View.GONE
        }
        mSubmitButton = rootView.findViewById(R.id.submit_button)
        val cancelButton = rootView.findViewById<Button>(R.id.cancel_button)
        mCaptchaImage = rootView.findViewById(R.id.captcha_image)
        mReloadButton = rootView.findViewById(R.id.reload_button)

        mCaptchaInputEditText = rootView.findViewById(R.id.captcha_input)
        mMessageTextView = rootView.findViewById(R.id.message_text)

        mSubmitButton.setOnClickListener { doUserPostCaptcha() }
        mReloadButton.setOnClickListener { doGetCaptchaImage() }
        cancelButton.setOnClickListener { finishCurrentActivity() }

        // The watcher is attached before the first load, so clearing the input inside
        // doGetCaptchaImage passes through it and leaves submit disabled.
        initEditTextFields()
        doGetCaptchaImage()
        return rootView
    }

    private fun initEditTextFields() {
        mCaptchaInputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                resetLoginButtonEnabledState()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Submit is enabled only while the input holds at least one character: typing "a" enables it,
     * and deleting it disables it again.
     */
    private fun resetLoginButtonEnabledState() {
        mSubmitButton.isEnabled = mCaptchaInputEditText.text.isNotEmpty()
    }

    /**
     * Cookie, image and input are all reset before the new request, so an answer typed for the old
     * image is never sent with a cookie that belongs to the new one.
     */
    private fun doGetCaptchaImage() {
        mCookie = ""
        mCaptchaImage.setImageBitmap(null)
        mCaptchaInputEditText.setText("")

        // With a user id of abc the URL is base_url followed by user/captcha?userid=abc; the id is
        // appended as is, without encoding.
        var url = UIHelper.getResString(R.string.base_url) + "user/captcha?userid="
        url += mUserId

        // A maximum width and height of 0 keep the bitmap at its decoded size. The error listener
        // is empty, so a failed load leaves the image blank.
        val request: Request<*> = object : ImageRequest(url,
            Response.Listener { response ->
                if (response != null) {
                    mCaptchaImage.setImageBitmap(response)
                }
            },
            0,
            0,
            null,
            null,
            Response.ErrorListener {

            }) {
            // Volley calls this before delivering the bitmap, so mCookie is already set by the
            // time the image appears and the user can answer.
            override fun parseNetworkResponse(response: NetworkResponse): Response<Bitmap> {
                mCookie = response.headers!!["Set-Cookie"] as String
                return super.parseNetworkResponse(response)
            }
        }

        request.setTag(mTagString)
        // Caching is off so each reload goes to the server and returns a fresh image together with
        // its own Set-Cookie header.
        request.setShouldCache(false)

        VolleySingleton.getInstance(context).addToRequestQueue(request)
        LogUtils.d("climax.4secure", "Command sendCommand " + request.url)
    }

    /**
     * Sends {"captcha_text": input} by POST to base_url followed by user/captcha, together with
     * the cookie saved from the last image.
     */
    private fun doUserPostCaptcha() {
        // Create Json request object.
        val requestObject = JSONObject()
        try {
            requestObject.put("captcha_text", mCaptchaInputEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val url = UIHelper.getResString(R.string.base_url) + "user/captcha"
        val request: Request<*> = object : JsonObjectRequest(Method.POST, url, requestObject,
            object : VolleyResponseListener(this@LoginCaptchaFragment, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    LogUtils.d("climax.4secure", "Command response: $responseJsonObject")

                    val fragment = referencedFragment as LoginCaptchaFragment

                    try {
                        // "result" true with code "000" or "0" means the answer was accepted; true
                        // with any other code does nothing; false shows the error text. A missing
                        // key throws JSONException, which is caught and ignored.
                        val result = responseJsonObject.getBoolean("result")
                        if (result) {
                            if (responseJsonObject.getString("code") == "000"
                                || responseJsonObject.getString("code") == "0"
                            ) {
                                // For LOGIN, a dialog confirms the restore and its action starts
                                // LoginActivity; the linked-panel and linked-user entries just
                                // close this activity.
                                when (mEntry) {
                                    LoginCaptchaActivity.CaptchaEntry.LOGIN -> {
                                        val messageInfo = getString(R.string.v2_mg_login_account_restored_ok)
                                        DialogUtils.showCommonDialog(context, null, null, null, messageInfo, {
                                            fragment.startNewActivity(
                                                true, LoginActivity.newIntent(
                                                    requireActivity()
                                                )
                                            )
                                        })
                                    }
                                    LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_PANEL,
                                    LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER -> finishCurrentActivity()
                                    else -> {
                                    }
                                }
                            }
                        } else {
                            updateCaptchaErrorUI()
                        }
                    } catch (e: JSONException) {
                    }
                }
            },
            object : VolleyErrorListener(this@LoginCaptchaFragment, true, url) {
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                    // Only errors that carry a response body are handled. The body is parsed as a
                    // JSON map, and only HTTP 405 with code "019" shows the captcha error; other
                    // codes and statuses are ignored.
                    volleyError.networkResponse?.let { response ->
                        val statusCode = response.statusCode

                        if (volleyError.networkResponse.data != null) {
                            val json = String(volleyError.networkResponse.data, Charsets.UTF_8)
                            try {
                                val gson = Gson()
                                val jsonObject =
                                    gson.fromJson(json, Map::class.java)
                                jsonObject?.let {
                                    if (it.containsKey("code")) {
                                        val code = it["code"] as String
                                        val message = it["message"] as? String
                                        if (statusCode == 405) {
                                            when (code) {
                                                "019" -> {
                                                    updateCaptchaErrorUI()
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }) {
            // Replaces the default headers with a single Cookie header, so the server can match
            // this answer to the image it issued.
            override fun getHeaders(): Map<String, String> {
                val paramMap: MutableMap<String, String> = HashMap()
                paramMap["Cookie"] = mCookie
                return paramMap
            }
        }

        request.setTag(mTagString)

        VolleySingleton.getInstance(context).addToRequestQueue(request)

        showCommandSentDialog()
        LogUtils.d("climax.4secure", "Command sendCommand " + request.url + requestObject.toString())
    }

    /**
     * Called from both the success and the error path; the text stays in place until the view is
     * recreated, because a reload does not clear it.
     */
    internal fun updateCaptchaErrorUI() {
        mMessageTextView.setText(R.string.v2_mg_login_captcha_error)
        mMessageTextView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.wrongPW
            )
        )
    }
}
