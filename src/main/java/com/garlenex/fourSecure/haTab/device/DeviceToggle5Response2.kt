/*
 * Volley JSON response listener that does nothing, for replies needing no handling.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import org.json.JSONObject

internal object DeviceToggle5Response2 : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) = Unit
}
