/*
 * Lists fixed countries with their code strings and fetches the dealer's country list from the
 * server. getCountriesByDealerId sends the static country request through ApiCommandSender. When a
 * response passes the server error check, it turns each row of the data array into a CountryInfo
 * and passes the list to the listener. Transport errors reach the listener's onErrorResponse
 * together with the command name.
 */
package com.garlenex.fourSecure.register

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.Helper
import org.json.JSONException
import org.json.JSONObject

enum class CountryCode(val code: String) {
    Dubai("971"),
    Finland("358"),
    France("33"),
    Germany("49"),
    Italy("39"),
    Netherlands("31"),
    Poland("48"),
    Spain("34"),
    Sweden("46"),
    USA("1"),
    Belgium("32"),
    Switzerland("41"),
    Luxembourg("352"),
    Austria("43"),
    UnitedKingdom("44"),
    Liechtenstein("423"),
    Denmark("45"),
    CzechRepublic("420"),
    Iceland("354"),
    Morocco("212")
}

/**
 * Receives the country list of the app's dealer (static/country_code), or the error of that request.
 */
interface OnGetStaticCountryCodeListener {
    fun onResponse(countryInfoList: ArrayList<CountryInfo>)
    fun onErrorResponse(volleyError: VolleyError, command: String)
}

/**
 * Asks the server for the countries of this app's dealer and hands them to the listener as
 * CountryInfo rows read from the "data" array ({country, translation, code}).
 */
fun getCountriesByDealerId(fragment: CommandFragment, listener: OnGetStaticCountryCodeListener) {
    ApiCommandSender(fragment).doGetStaticCountryCode(false, object : ApiCommandSender.OnSendCommandListener {
        override fun onPreExecute() {
        }

        override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // When the server reports an error, the listener gets no callback at all, so a caller
            // waiting on onResponse is left without a result.
            if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) return
            val countries = ArrayList<CountryInfo>()
            try {
                val data = responseJsonObject.getJSONArray("data")
                for (i in 0 until data.length()) {
                    val item = data.getJSONObject(i)
                    // optString turns a missing field into an empty string instead of dropping the
                    // row.
                    countries.add(CountryInfo(item.optString("country"), item.optString("translation"), item.optString("code")))
                }
            } catch (e: JSONException) {
                // A malformed row ends the loop, but the rows already read are still delivered
                // below.
                Helper.logExecptionStackTrace(e)
            }
            // Runs even when the data array is missing, in which case the listener receives an
            // empty list.
            listener.onResponse(countries)
        }

        override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
            listener.onErrorResponse(volleyError, command)
        }
    })
}
