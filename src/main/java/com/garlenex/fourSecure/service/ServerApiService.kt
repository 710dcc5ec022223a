/*
 * Declares the server endpoints for Retrofit, with paths relative to the REST/v2/ base URL. Body
 * parameters, used by login and setSecurityMode, are serialized to JSON by the Gson converter;
 * every call but login carries the session token in a header named token.
 */
package com.garlenex.fourSecure.service

import com.garlenex.fourSecure.model.api.CommonResponse
import com.garlenex.fourSecure.model.api.GetPanelsResponse
import com.garlenex.fourSecure.model.api.GetScenesResponse
import com.garlenex.fourSecure.model.api.GetSecurityModeResponse
import com.garlenex.fourSecure.model.api.LoginRequest
import com.garlenex.fourSecure.model.api.LoginResponse
import com.garlenex.fourSecure.model.api.SetSecurityModeRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ServerApiService {
    @POST("auth/login")
    fun login(@Body request: LoginRequest): Call<LoginResponse>

    @GET("auth/logout")
    fun logout(@Header("token") token: String): Call<CommonResponse>

    @GET("panel/mode")
    fun getSecurityMode(@Header("token") token: String): Call<GetSecurityModeResponse>

    /**
     * Shares its path with the GET above; only the HTTP method decides between reading and setting
     * the mode.
     */
    @POST("panel/mode")
    fun setSecurityMode(@Header("token") token: String,
                        @Body requestBody: SetSecurityModeRequest): Call<CommonResponse>

    @GET("panels/panels")
    fun getPanels(@Header("token") token: String): Call<GetPanelsResponse>

    /**
     * FormUrlEncoded sends the Field parameters as a form body, here the panel MAC under the key
     * mac; applyScene sends the scene number under sn the same way.
     */
    @FormUrlEncoded
    @POST("panels/panel")
    fun accessPanel(@Header("token") token: String,
                    @Field("mac") panelMac: String): Call<LoginResponse>

    @GET("ha/scenes")
    fun getScenes(@Header("token") token: String): Call<GetScenesResponse>

    @FormUrlEncoded
    @POST("ha/scene_apply")
    fun applyScene(@Header("token") token: String,
                   @Field("sn") sceneNumber: String): Call<CommonResponse>
}
