/*
 * Models each server call as a subclass of one sealed route, carrying only the data that call
 * needs. The four HttpRoute properties are computed from the subclass by `when`, so one object
 * yields its method, relative endpoint, parameter map and headers together. Because method,
 * endPoint and parameters list every subclass with no else branch, adding a subclass will not
 * compile until all three are extended. httpHeaders ends in an else branch, so a new subclass
 * silently gets no headers unless it is added there too.
 */
package com.garlenex.fourSecure.services.networking.http

import com.garlenex.fourSecure.models.User
import com.garlenex.fourSecure.models.widgets.ModeControlParams
import com.garlenex.fourSecure.models.widgets.SceneApplyParams
import org.json.JSONArray

sealed class ServerApiHttpRoute: HttpRoute {

    class GetTranslInfo(val authToken: String, val dealerGroup: Int, val appName: String) :
        ServerApiHttpRoute()
    class ForgotPassword(val userId: String) :
        ServerApiHttpRoute()
    class InstallerForgotPassword(val userId: String) :
        ServerApiHttpRoute()

    class WidgetGetModes(val user: User) :
        ServerApiHttpRoute()
    class WidgetMode(val params: ModeControlParams) :
        ServerApiHttpRoute()
    class WidgetSceneApply(val params: SceneApplyParams) :
        ServerApiHttpRoute()

    class GetARDeviceInfo(val authToken: String) :
        ServerApiHttpRoute()

    class PostAreaName(val authToken: String, val areaNameList: JSONArray) :
        ServerApiHttpRoute()

    /**
     * Four routes are GET and four are POST; the branches must together cover every subclass for
     * the compiler to accept this `when`.
     */
    override val method: HttpMethod get() = when (this) {
        is GetTranslInfo, is ForgotPassword, is InstallerForgotPassword, is GetARDeviceInfo -> HttpMethod.GET
        is WidgetGetModes, is WidgetMode, is WidgetSceneApply, is PostAreaName -> HttpMethod.POST
    }

    /**
     * Paths are relative, with no leading slash, and carry no query string of their own.
     */
    override val endPoint: String get() = when (this) {
        is GetTranslInfo -> "static/translation"
        is ForgotPassword -> "register/forgot"
        is InstallerForgotPassword -> "installer/forgot/v2"

        is WidgetGetModes -> "widget/get_modes"
        is WidgetMode -> "widget/mode"
        is WidgetSceneApply -> "widget/scene_apply"

        is GetARDeviceInfo -> "ar/configs"

        is PostAreaName -> "panel/area_name"
    }

    /**
     * Values are typed Any because they mix strings and other types; GetARDeviceInfo sends an
     * empty map, and PostAreaName passes the whole JSONArray as the single value under
     * "areaNameList".
     */
    override val parameters: Map<String, Any> get() = when (this) {
        is GetTranslInfo -> mapOf(
            "type" to "android",
            "app_name" to appName)
        is ForgotPassword -> mapOf(
            "id" to userId)
        is InstallerForgotPassword -> mapOf(
            "id" to userId)

        is WidgetGetModes -> mapOf(
            "account" to user.account,
            "password" to user.password)
        is WidgetMode -> mapOf<String, Any>(
            "account" to params.account,
            "password" to params.password,
            "mac" to params.panelMac,
            "area" to params.area,
            "mode" to params.panelMode.mode,
            "language" to params.language,
            "pincode" to params.pinCode,
            "bypass" to params.byPass,
            "format" to params.format)
        is WidgetSceneApply -> mapOf(
            "account" to params.account,
            "password" to params.password,
            "mac" to params.panelMac,
            "sn" to params.sceneNumber)

        is GetARDeviceInfo -> mapOf<String, Any>()

        is PostAreaName -> mapOf("areaNameList" to areaNameList)
    }

    /**
     * Only the three routes built with an authToken send it, under the header name "token"; every
     * other route, including any new subclass, falls through to an empty map.
     */
    override val httpHeaders: Map<String, String> get() = when (this) {
        is GetTranslInfo -> mapOf("token" to authToken)
        is GetARDeviceInfo -> mapOf("token" to authToken)
        is PostAreaName -> mapOf("token" to authToken)

        else -> mapOf()
    }
}
