package com.garlenex.fourSecure.drawerMenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import org.json.JSONObject

/**
 * The About page in the flavor's layout (FlavorBase.aboutFragmentLayoutResourceID): the app's
 * version and the about text the portal serves (STATIC_ABOUT_GET → data).
 */
class AboutFragment : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(FlavorFactory.getFlavorInstance().aboutFragmentLayoutResourceID(), container, false)
        val context = requireContext()
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        view.findViewById<TextView>(R.id.about_version_text_view).text = getString(R.string.v2_version) + " " + versionName
        val aboutTextView = view.findViewById<TextView>(R.id.about_text_view)

        val command = HomePortalCommands.STATIC_ABOUT_GET
        sendRESTCommand(command, GlobalInfo.sToken, JSONObject(), object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    aboutTextView.text = responseJsonObject.optString("data")
                }
            }
        }, object : VolleyErrorListener(this@AboutFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
        }, true, null)
        return view
    }

    companion object {
        fun newInstance(): AboutFragment = AboutFragment()
    }
}
