/*
 * Wraps a Retrofit client for the server's REST/v2 API and exposes one method per endpoint, each
 * reporting through a callback that receives a Result of Success or Failure. A session token is
 * kept as shared state: login and accessPanel overwrite it from their replies, and every other
 * call sends its current value, so login has to complete before the rest. Each method builds the
 * request, enqueues it asynchronously and maps the ServerApiCallback hooks onto the caller's
 * callback, unwrapping the data list for the list endpoints.
 */
package com.garlenex.fourSecure.service

import android.os.Handler
import android.os.Looper

import com.garlenex.fourSecure.model.AreaData
import com.garlenex.fourSecure.model.GlobalVars
import com.garlenex.fourSecure.model.PanelData
import com.garlenex.fourSecure.model.Result
import com.garlenex.fourSecure.model.SceneData
import com.garlenex.fourSecure.model.SecurityMode
import com.garlenex.fourSecure.model.api.CommonResponse
import com.garlenex.fourSecure.model.api.GetPanelsResponse
import com.garlenex.fourSecure.model.api.GetScenesResponse
import com.garlenex.fourSecure.model.api.GetSecurityModeResponse
import com.garlenex.fourSecure.model.api.LoginRequest
import com.garlenex.fourSecure.model.api.LoginResponse
import com.garlenex.fourSecure.model.api.SetSecurityModeRequest
import com.garlenex.fourSecure.model.appName
import com.garlenex.fourSecure.model.dealerGroup
import com.garlenex.fourSecure.model.serverUrl

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServerApiNetworkManager {
    /**
     * Ends in a slash, as Retrofit requires of a base URL, so relative paths such as auth/login
     * resolve beneath REST/v2/.
     */
    private val apiVersion: String = "REST/v2/"
    private val retrofit: Retrofit
    /**
     * Session token sent with every call but login; replaced whenever login or accessPanel gets a
     * reply.
     */
    var token: String = ""

    private val serverApiService: ServerApiService

    /**
     * Runs once, on first access to the object, so GlobalVars.customType must already hold the
     * server URL; that URL must end in a slash for REST/v2/ to join as its own path segment.
     */
    init {
        val serverUrl = GlobalVars.customType.serverUrl + apiVersion
        retrofit = Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()

        // Retrofit generates the implementation of the annotated interface, sharing the
        // configuration built above.
        serverApiService = retrofit.create(ServerApiService::class.java)
    }

    /**
     * The default arguments are read from GlobalVars.customType at call time, so callers usually
     * pass only credentials and the callback.
     */
    fun login(username: String,
              password: String,
              loginEntry: String = "Homeportal-1",
              dealerGroup: Int = GlobalVars.customType.dealerGroup,
              appName: String = GlobalVars.customType.appName,
              callback: (Result<LoginResponse, NetworkException>) -> Unit) {
        val requestBody = LoginRequest(
                username,
                password,
                loginEntry,
                dealerGroup.toString(),
                appName
        )
        serverApiService.login(requestBody).enqueue(object: ServerApiCallback<LoginResponse>() {
            override fun onResponse(call: Call<LoginResponse>, response: LoginResponse?) {
                response?.let {
                    // A reply with a null token stores an empty string rather than keeping the
                    // previous token.
                    token = it.token ?: ""
                    callback(Result.Success(it))
                }
            }

            override fun onFailure(call: Call<LoginResponse>, exception: NetworkException) {
                callback(Result.Failure(exception))
            }
        })
    }

    /**
     * Sends the current token; the stored token is not cleared here, whatever the reply.
     */
    fun logout(callback: (Result<CommonResponse, NetworkException>) -> Unit) {
        serverApiService.logout(token).enqueue(object: ServerApiCallback<CommonResponse>() {
            override fun onResponse(call: Call<CommonResponse>, response: CommonResponse?) {
                response?.let {
                    callback(Result.Success(it))
                }
            }

            override fun onFailure(call: Call<CommonResponse>, exception: NetworkException) {
                callback(Result.Failure(exception))
            }
        })
    }

    fun getSecurityMode(callback: (Result<List<AreaData>, NetworkException>) -> Unit) {
        serverApiService.getSecurityMode(token).enqueue(object: ServerApiCallback<GetSecurityModeResponse>() {
            override fun onResponse(call: Call<GetSecurityModeResponse>, response: GetSecurityModeResponse?) {
                response?.let {
                    // Only the list of areas reaches the caller; the rest of the wrapper response
                    // is dropped.
                    callback(Result.Success(it.data))
                }
            }

            override fun onFailure(call: Call<GetSecurityModeResponse>, exception: NetworkException) {
                callback(Result.Failure(exception))
            }
        })
    }

    fun setSecurityMode(area: Int,
                        mode: SecurityMode,
                        pincode: String,
                        callback: (Result<CommonResponse, NetworkException>) -> Unit) {
        // The enum's mode value is what goes on the wire, together with the area number and PIN
        // code.
        val requestBody = SetSecurityModeRequest(area, mode.mode, pincode)
        serverApiService.setSecurityMode(token, requestBody).enqueue(object: ServerApiCallback<CommonResponse>() {
            override fun onResponse(call: Call<CommonResponse>, response: CommonResponse?) {
                response?.let {
                    callback(Result.Success(it))
                }
            }

            override fun onFailure(call: Call<CommonResponse>, exception: NetworkException) {
                callback(Result.Failure(exception))
            }
        })
    }

    fun getPanels(callback: (Result<List<PanelData>, NetworkException>) -> Unit) {
        serverApiService.getPanels(token).enqueue(object: ServerApiCallback<GetPanelsResponse>() {
            override fun onResponse(call: Call<GetPanelsResponse>, response: GetPanelsResponse?) {
                response?.let {
                    callback(Result.Success(it.data))
                }
            }

            override fun onFailure(call: Call<GetPanelsResponse>, exception: NetworkException) {
                callback(Result.Failure(exception))
            }
        })
    }

    /**
     * Replaces the session token with the one returned for the panel with this MAC address, so
     * later mode and scene calls send that token.
     */
    fun accessPanel(panelMac: String, callback: (Result<LoginResponse, NetworkException>) -> Unit) {
        serverApiService.accessPanel(token, panelMac).enqueue(object: ServerApiCallback<LoginResponse>() {
            override fun onResponse(call: Call<LoginResponse>, response: LoginResponse?) {
                response?.let {
                    token = it.token ?: ""
                    callback(Result.Success(it))
                }
            }

            override fun onFailure(call: Call<LoginResponse>, exception: NetworkException) {
                callback(Result.Failure(exception))
            }
        })
    }

    fun getScenes(callback: (Result<List<SceneData>, NetworkException>) -> Unit) {
        serverApiService.getScenes(token).enqueue(object: ServerApiCallback<GetScenesResponse>() {
            override fun onResponse(call: Call<GetScenesResponse>, response: GetScenesResponse?) {
                response?.let {
                    // As with areas and panels, the caller receives only the scene list.
                    callback(Result.Success(it.data))
                }
            }

            override fun onFailure(call: Call<GetScenesResponse>, exception: NetworkException) {
                callback(Result.Failure(exception))
            }
        })
    }

    /**
     * The scene number is passed through as a string, without parsing or checks.
     */
    fun applyScene(sceneNumber: String, callback: (Result<CommonResponse, NetworkException>) -> Unit) {
        serverApiService.applyScene(token, sceneNumber).enqueue(object: ServerApiCallback<CommonResponse>() {
            override fun onResponse(call: Call<CommonResponse>, response: CommonResponse?) {
                response?.let {
                    callback(Result.Success(it))
                }
            }

            override fun onFailure(call: Call<CommonResponse>, exception: NetworkException) {
                callback(Result.Failure(exception))
            }
        })
    }
}
