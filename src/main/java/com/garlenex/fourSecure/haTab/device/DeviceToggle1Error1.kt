/*
 * Volley error listener that ignores the error, for requests needing no failure handling.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import com.android.volley.VolleyError

internal object DeviceToggle1Error1 : Response.ErrorListener
{
    override fun onErrorResponse(error: VolleyError) = Unit
}
