/*
 * Maps a Hikvision error body shaped like code:text to a user-facing message, reading localized
 * strings through the application instance.
 */
package com.garlenex.fourSecure.wifiSetup.hikvision

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R

object HikBusiness {
    fun getHikvisionErrorCodeMessage(bodyMessage: String): String{
        val splitTexts = bodyMessage.split(":")
        return if(splitTexts.isNotEmpty()) {
            val code = splitTexts[0]
            val message = splitTexts.getOrNull(1) // text after the code, currently unused
            // Only text before the first colon is matched, so "20010:x" yields the
            // verification-code string, and unknown codes appear in parentheses.
            when (code) {
                "10031" -> MyApplication.instance.getString(R.string.v2_mg_no_permission)
                "20010" -> MyApplication.instance.getString(R.string.v2_mg_wrong_verification_code)
                else -> "Hikvision " + MyApplication.instance.getString(R.string.v2_mg_error) + " (" + code + ")"
            }
        } else bodyMessage
    }
}
