/*
 * Feeds the country list fetched from the server into the country code adapter. A failed fetch is
 * ignored and leaves the adapter's data unchanged.
 */
package com.garlenex.fourSecure.register

import com.android.volley.VolleyError
import java.util.ArrayList

internal class CountryCodeSpinnerListener(private val adapter: CountryCodeAdapter) : OnGetStaticCountryCodeListener {
    override fun onResponse(countryInfoList: ArrayList<CountryInfo>) {
        adapter.setData(countryInfoList)
    }

    override fun onErrorResponse(volleyError: VolleyError, command: String) {}

}
