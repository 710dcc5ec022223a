package com.garlenex.fourSecure.service

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

@Suppress("unused")
sealed class NetworkException(message: String) : Exception(message) {

    // Related to REST API
    class ServerApiException(val httpCode: String, val errorCode: String, message: String) : NetworkException(message)

    // 003 User ID is not supported
    class UserIdIsNotSupported(message: String) : NetworkException(message)

    // 009 Not supported user ID
    class NotSupportedUserId(message: String) : NetworkException(message)

    // 010 User id is wrong
    class UserIdIsWrong(message: String) : NetworkException(message)

    // 011 login failed, password is wrong
    class PasswordIsWrong(message: String) : NetworkException(message)

    // 018 login failed too many times
    class LoginFailedTooManyTimes(message: String) : NetworkException(message)

    // 992 Pin code is wrong
    class PinCodeError(message: String) : NetworkException(message)

    //996: PANEL CONTROL FAILED
    class ModeChangeFault(message: String) : NetworkException(message)
    class ControlFailed(message: String) : NetworkException(message)


    // 999 Token is invalid
    class TokenInvalid(message: String) : NetworkException(message)

    class UnknownError(val errorCode: String, message: String) : NetworkException(message)
    class Exception(message: String, t: Throwable) : NetworkException(message)
    class InternetNoConnectionError(message: String, t: Throwable) : NetworkException(message)

    companion object {

        /**
         * With no response, every code is empty, so this returns a ServerApiException with blank
         * fields.
         */
        fun <T> from(call: Call<T>? = null, response: Response<T>? = null): NetworkException {
            val httpCode = response?.code()?.toString() ?: ""
            // The error body stream can be read only once, so it cannot be read again after this.
            val responseBody = response?.errorBody()?.string() ?: ""
            var serverErrorMessage = ""
            var serverErrorCode = ""
            var panelCode = ""
                if(responseBody!="") {// an empty error body is not valid JSON
                    // A non-empty body that is not JSON makes this constructor throw; the fields
                    // then stay empty and fall through to the defaults below.
                    try {
                    val serverErrorBodyValue = JSONObject(responseBody)
                    // optString gives "" for missing keys, so absent fields fall through to the
                    // defaults below.
                    serverErrorMessage = serverErrorBodyValue.optString("message")
                    serverErrorCode = serverErrorBodyValue.optString("code")
                    panelCode = serverErrorBodyValue.optString("panelCode")
                    } catch (e: JSONException) {
                    }

                }
            when (serverErrorCode) {
                "003" -> return UserIdIsNotSupported(serverErrorMessage)
                "009" -> return NotSupportedUserId(serverErrorMessage)
                "010" -> return UserIdIsWrong(serverErrorMessage)
                "011" -> return PasswordIsWrong(serverErrorMessage)
                "018" -> return LoginFailedTooManyTimes(serverErrorMessage)
                "992" -> return PinCodeError(serverErrorMessage)
                "996" -> {
                    // Code 996 is refined by panelCode. A missing or unlisted panelCode still ends
                    // as ControlFailed.
                    when(panelCode){
                        "83" -> return PinCodeError(serverErrorMessage)// user passcode incorrect
                        "29" -> return ModeChangeFault(serverErrorMessage)// mode not updated
                        "4" -> return ControlFailed(serverErrorMessage)
                    }
                    return ControlFailed(serverErrorMessage)
                }
                "999" -> return TokenInvalid(serverErrorMessage)
            }

            // For unrecognised or empty codes, the HTTP status and raw server code are kept for
            // the caller.
            return ServerApiException(httpCode, serverErrorCode, serverErrorMessage)
        }
    }
}
