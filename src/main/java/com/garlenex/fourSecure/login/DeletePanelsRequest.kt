/*
 * Sends a JSON request through Volley, handing method, url1, params1 and both listeners to
 * JsonObjectRequest, and attaches the session token as a header.
 */
package com.garlenex.fourSecure.login

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.GlobalInfo
import org.json.JSONObject

class DeletePanelsRequest(adapter: PanelSelectionFragment.PanelListAdapter, url: String, params: JSONObject, panelInfo: PanelSelectionFragment.PanelInfo, method: Int, url1: String, params1: JSONObject?, listener: Response.Listener<JSONObject?>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url1, params1, listener, errorListener) {
    private val adapter: PanelSelectionFragment.PanelListAdapter
    private val url: String
    private val params: JSONObject
    private val panelInfo: PanelSelectionFragment.PanelInfo

    init {
        this.adapter = adapter
        this.url = url
        this.params = params
        this.panelInfo = panelInfo
    }

    /**
     * Returns a new map holding only the token header, so no superclass headers are merged in. The
     * token is read when Volley asks for headers, so it matches GlobalInfo at send time.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["token"] = GlobalInfo.sToken
        return headers
    }
}
