/*
 * Turns failures reported by the server API into a sealed family of exceptions, each with a code
 * string and a user-facing message. The two companion factories read a code, either from a
 * response JSON's "code" field or passed in directly, and pick the matching subclass, with the
 * server's message as the exception message. Callers then read code, which maps the subclass back
 * to a code string, and getErrorMessage, which mostly resolves a localized string through
 * MyApplication.instance. Several subclasses share a code, so going from code to subclass and back
 * does not always give the same subclass.
 */
package com.garlenex.fourSecure.services.networking.http

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.services.networking.NetworkException

import org.json.JSONObject

/**
 * Because the class is sealed and both code and getErrorMessage use when(this) as an expression,
 * every subclass must have a branch in both; a new subclass without those branches fails to
 * compile.
 */
sealed class ServerApiNetworkException(message: String): NetworkException(message) {
    // Evaluated lazily so that subclass properties (errorCode, statusCode) are already set
    val code by lazy {
        // Fixed codes are shared by several subclasses, for example "996" by ControlFailed,
        // DeviceHasLearned, PanelSystemIsArmed and others. Only ExceedAccessTime,
        // JSONParsingError, HttpNetworkError and UnknownError return a value stored on the
        // instance, such as a statusCode of 404 giving "404". The Internet* branches return the
        // text of this instance's hashCode() call, so that code varies from one instance to the
        // next.
        when(this) {
            is UserIdIsNotSupported -> "003"
            is PanelIsOffine -> "004"
            is RegistrationFailedWithPanelIsOffine -> "004"
            is NoPermission -> "008"
            is NotSupportedUserId -> "009"
            is NotSupportedPanel -> "009"
            is UserIdIsWrong -> "010"
            is PasswordIsWrong -> "011"
            is LinkUserIdNotFound -> "013"
            is ValidateCodeError -> "014"
            is DataNotFound -> "015"
            is RegistrationMacAddressNotFound -> "015"
            is NoFileFound -> "016"
            is LogFailedTooManyTimes -> "018"
            is CaptchaInvalid -> "019"
            is AccountHasBeenLinkedAsSlave -> "020"
            is PanelUptimeError -> "021"
            is VdpUptimeError -> "021"
            is DahuaIpcamIsBound -> "022"
            is AccountHasExisted -> "023"
            is DealerIsNotMatched -> "024"
            is PanelMasterUpToMax -> "025"
            is ExceedAccessTime -> this.errorCode
            is VoucherCodeError -> "034"
            is SceneOrRuleNameIsExisted -> "036"
            is SceneOrRuleCommandLengthOutOfBound -> "039"
            is PanelIsSuspend -> "040"
            is OperationNotAllow -> "044"
            is PanelDealerGroupMismatch -> "045"
            is P2pSessionInvalid -> "501"
            is P2pPrivateMode -> "502"
            is P2pIsInCall -> "503"
            is DahuaServerError -> "503"
            is SipServerError -> "503"
            is IpcamSDCardError -> "510"
            is PinCodeError -> "992"
            is ModeChangeFault -> "995"
            is ControlFailed -> "996"
            is DeviceHasLearned -> "996"
            is DeviceIsExists -> "996"
            is PanelSystemIsArmed -> "996"
            is MasterCodeIsDuplicated -> "996"
            is ModeChangeFaultWithReason -> "996"
            is ModeChangeFaultWithFaultList -> "996"
            is WidgetModeChangeFault -> "996"
            is ActionTimeOut -> "997"
            is NoDataFound -> "998"
            is MobileLiteIsUnavailable -> "998"
            is TokenInvalid -> "999"
            is JSONParsingError -> this.errorCode
            is HttpNetworkError -> this.statusCode.toString()
            is InternetNoConnectionError -> this.hashCode().toString()
            is InternetNetworkError -> this.hashCode().toString()
            is InternetTimeoutError -> this.hashCode().toString()
            is UnknownError -> this.errorCode
        }
    }

    /**
     * Branches fall into three groups: localized resources looked up through
     * MyApplication.instance, which must be available when this runs; server-supplied text
     * (OperationNotAllow and ModeChangeFaultWithReason reason, JSONParsingError and
     * HttpNetworkError message, which becomes "" when null); and fixed literals such as the
     * NoFileFound and P2pSessionInvalid strings. ExceedAccessTime picks its text from errorCode:
     * "035" gives the streaming-limit string, and any other value, such as "033" from the
     * factories, gives the usage-limit string. SipServerError swaps in a localized string only
     * when reason is exactly "Sip server unreachable"; any other reason is shown as it is.
     */
    override fun getErrorMessage(): String {
        return when(this) {
            is UserIdIsNotSupported -> MyApplication.instance.getString(R.string.v2_mg_login_userid_not_supported)
            is PanelIsOffine -> MyApplication.instance.getString(R.string.v2_cid_9999)
            is RegistrationFailedWithPanelIsOffine -> String.format(
                "%s\n\n%s",
                MyApplication.instance.getString(R.string.v2_status_panel_offline),
                MyApplication.instance.getString(R.string.v2_newuser_wizard_powered_connected_without_wifi)
            )
            is NoPermission -> MyApplication.instance.getString(R.string.v2_mg_command_error_other_failure)
            is NotSupportedUserId -> MyApplication.instance.getString(R.string.v2_mg_login_userid_not_supported)
            is NotSupportedPanel -> MyApplication.instance.getString(R.string.v2_mg_panel_not_supported)
            is UserIdIsWrong -> MyApplication.instance.getString(R.string.v2_mg_user_not_exist)
            is PasswordIsWrong -> MyApplication.instance.getString(R.string.v2_mg_pw_wrong)
            is LinkUserIdNotFound -> MyApplication.instance.getString(R.string.v2_mg_link_userid_not_found)
            is ValidateCodeError -> MyApplication.instance.getString(R.string.v2_mg_wrong_verification_code)
            is DataNotFound -> MyApplication.instance.getString(R.string.v2_mg_user_not_exist)
            is RegistrationMacAddressNotFound -> MyApplication.instance.getString(R.string.v2_mg_registration_wrong_mac)
            is NoFileFound -> "no file found!"
            is LogFailedTooManyTimes -> ""
            is CaptchaInvalid -> MyApplication.instance.getString(R.string.v2_mg_login_captcha_error)
            is AccountHasBeenLinkedAsSlave -> MyApplication.instance.getString(R.string.v2_mg_account_has_been_linked_previously)
            is PanelUptimeError -> MyApplication.instance.getString(R.string.v2_mg_registration_panel_uptime_error)
            is VdpUptimeError -> MyApplication.instance.getString(R.string.v2_mg_registration_vdp_uptime_error)
            is DahuaIpcamIsBound -> MyApplication.instance.getString(R.string.v2_wifi_wizard_sn_used)
            is AccountHasExisted -> MyApplication.instance.getString(R.string.v2_mg_name_exists_try_another)
            is DealerIsNotMatched -> MyApplication.instance.getString(R.string.v2_mg_linking_slave_mismatch_dealer)
            is PanelMasterUpToMax -> MyApplication.instance.getString(R.string.v2_mg_registration_has_been_registered_master)
            is ExceedAccessTime -> when(this.errorCode){
                "035" -> MyApplication.instance.getString(R.string.v2_cm_streaming_limit_msg)
                else ->  MyApplication.instance.getString(R.string.v2_mg_p2p_exceeds_usage_limit)
            }
            is VoucherCodeError -> MyApplication.instance.getString(R.string.v2_service_voucher_code_error)
            is SceneOrRuleNameIsExisted -> MyApplication.instance.getString(R.string.v2_mg_name_exists_try_another)
            is SceneOrRuleCommandLengthOutOfBound -> MyApplication.instance.getString(R.string.v2_mg_rule_setup_exceed_length_limit)
            is PanelIsSuspend -> MyApplication.instance.getString(R.string.v2_mg_login_service_suspend)
            is OperationNotAllow -> this.reason
            is PanelDealerGroupMismatch -> MyApplication.instance.getString(R.string.v2_mg_login_userid_not_supported)
            is P2pSessionInvalid -> "p2p_session_timeout"
            is P2pPrivateMode -> MyApplication.instance.getString(R.string.v2_cm_private_mode)
            is P2pIsInCall -> MyApplication.instance.getString(R.string.v2_mg_p2p_busy_warning)
            is DahuaServerError -> String.format("Dehua %s (%s)", MyApplication.instance.getString(R.string.v2_mg_error), this.reason)
            is SipServerError -> if (this.reason == "Sip server unreachable") MyApplication.instance.getString(R.string.v2_cid_1996) else this.reason
            is IpcamSDCardError -> MyApplication.instance.getString(R.string.v2_cm_enable_sdrecording_ipcam_reboot)
            is PinCodeError -> MyApplication.instance.getString(R.string.v2_mg_pin_wrong)
            is ModeChangeFault -> MyApplication.instance.getString(R.string.v2_security_mode_change_fault)
            is ControlFailed -> MyApplication.instance.getString(R.string.v2_mg_command_error_control_failed)
            is DeviceHasLearned -> MyApplication.instance.getString(R.string.v2_mg_device_previously_added)
            is DeviceIsExists -> MyApplication.instance.getString(R.string.v2_mg_zone_already_in_use)
            is PanelSystemIsArmed -> MyApplication.instance.getString(R.string.v2_mg_op_not_allowed_system_armed)
            is MasterCodeIsDuplicated -> MyApplication.instance.getString(R.string.v2_mg_pin_master_cannot_same)
            is ModeChangeFaultWithReason -> this.reason
            is ModeChangeFaultWithFaultList -> MyApplication.instance.getString(R.string.v2_mg_security_mode_change_fault_one_time_bypass)
            is WidgetModeChangeFault -> {
                // Only "83" selects the wrong-PIN string; "29", null (the constructor default) and
                // any other value, including the "" the JSON factory passes when panelCode is
                // absent, all give the mode-change-fault string.
                when (this.panelCode) {
                    "29" -> MyApplication.instance.getString(R.string.v2_security_mode_change_fault)
                    "83" -> MyApplication.instance.getString(R.string.v2_mg_pin_wrong)
                    else -> MyApplication.instance.getString(R.string.v2_security_mode_change_fault)
                }
            }
            is ActionTimeOut -> MyApplication.instance.getString(R.string.v2_mg_action_timeout)
            is NoDataFound -> MyApplication.instance.getString(R.string.v2_mg_no_data_found)
            is MobileLiteIsUnavailable -> MyApplication.instance.getString(R.string.v2_mg_mygps_no_ml_available)
            is TokenInvalid -> MyApplication.instance.getString(R.string.v2_mg_login_timeout)
            is JSONParsingError -> this.message ?: ""
            is HttpNetworkError -> this.message ?: ""
            is InternetNoConnectionError -> MyApplication.instance.getString(R.string.v2_mg_no_connection_error)
            is InternetNetworkError -> MyApplication.instance.getString(R.string.v2_mg_no_connection_error)
            is InternetTimeoutError -> MyApplication.instance.getString(R.string.v2_mg_connection_error_timeout_error)
            is UnknownError -> MyApplication.instance.getString(R.string.v2_unknown)
        }
    }

    /**
     * Subclasses that take only a message carry no extra data: the type alone chooses the code and
     * the error text.
     */
    class UserIdIsNotSupported(message: String): ServerApiNetworkException(message)
    class PanelIsOffine(message: String): ServerApiNetworkException(message)
    class RegistrationFailedWithPanelIsOffine(message: String): ServerApiNetworkException(message)
    class NoPermission(message: String): ServerApiNetworkException(message)
    class NotSupportedUserId(message: String): ServerApiNetworkException(message)
    class NotSupportedPanel(message: String): ServerApiNetworkException(message)
    class UserIdIsWrong(message: String): ServerApiNetworkException(message)
    class PasswordIsWrong(message: String): ServerApiNetworkException(message)
    class LinkUserIdNotFound(message: String): ServerApiNetworkException(message)
    class ValidateCodeError(message: String): ServerApiNetworkException(message)
    class DataNotFound(message: String): ServerApiNetworkException(message)
    class RegistrationMacAddressNotFound(message: String): ServerApiNetworkException(message)
    class NoFileFound(message: String): ServerApiNetworkException(message)
    class LogFailedTooManyTimes(message: String): ServerApiNetworkException(message)
    class CaptchaInvalid(message: String): ServerApiNetworkException(message)
    class AccountHasBeenLinkedAsSlave(message: String): ServerApiNetworkException(message)
    class PanelUptimeError(message: String): ServerApiNetworkException(message)
    class VdpUptimeError(message: String): ServerApiNetworkException(message)
    class DahuaIpcamIsBound(message: String): ServerApiNetworkException(message)
    class AccountHasExisted(message: String): ServerApiNetworkException(message)
    class DealerIsNotMatched(message: String): ServerApiNetworkException(message)
    class PanelMasterUpToMax(message: String): ServerApiNetworkException(message)
    /**
     * The factories pass the matched code, either "035" or "033", as errorCode, and both code and
     * getErrorMessage read it back.
     */
    class ExceedAccessTime(val errorCode: String, message: String): ServerApiNetworkException(message)
    class VoucherCodeError(message: String): ServerApiNetworkException(message)
    class SceneOrRuleNameIsExisted(message: String): ServerApiNetworkException(message)
    class SceneOrRuleCommandLengthOutOfBound(message: String): ServerApiNetworkException(message)
    class PanelIsSuspend(message: String): ServerApiNetworkException(message)
    /**
     * The factories pass the server message as both reason and message, so getErrorMessage shows
     * the server's own text for this case.
     */
    class OperationNotAllow(val reason: String, message: String): ServerApiNetworkException(message)
    class PanelDealerGroupMismatch(message: String): ServerApiNetworkException(message)
    class P2pSessionInvalid(message: String): ServerApiNetworkException(message)
    class P2pPrivateMode(message: String): ServerApiNetworkException(message)
    /**
     * The factories fill inCallAccount with the server message as well; getErrorMessage ignores it
     * and uses the fixed busy string.
     */
    class P2pIsInCall(val inCallAccount: String, message: String): ServerApiNetworkException(message)
    /**
     * reason is placed inside the formatted text of getErrorMessage, after the localized error
     * word.
     */
    class DahuaServerError(val reason: String, message: String): ServerApiNetworkException(message)
    class SipServerError(val reason: String, message: String): ServerApiNetworkException(message)
    class IpcamSDCardError(message: String): ServerApiNetworkException(message)
    class PinCodeError(message: String): ServerApiNetworkException(message)
    class ModeChangeFault(message: String): ServerApiNetworkException(message)
    class ControlFailed(val reason: String, message: String): ServerApiNetworkException(message)
    class DeviceHasLearned(message: String): ServerApiNetworkException(message)
    class DeviceIsExists(message: String): ServerApiNetworkException(message)
    class PanelSystemIsArmed(message: String): ServerApiNetworkException(message)
    class MasterCodeIsDuplicated(message: String): ServerApiNetworkException(message)
    class ModeChangeFaultWithReason(val reason: String, message: String): ServerApiNetworkException(message)
    class ModeChangeFaultWithFaultList(val faultDatas: ArrayList<JSONObject>, message: String): ServerApiNetworkException(message)
    class ActionTimeOut(message: String): ServerApiNetworkException(message)
    class NoDataFound(message: String): ServerApiNetworkException(message)
    class MobileLiteIsUnavailable(message: String): ServerApiNetworkException(message)
    class TokenInvalid(message: String): ServerApiNetworkException(message)
    class JSONParsingError(val errorCode: String, message: String): ServerApiNetworkException(message)
    /**
     * statusCode supplies the code string, and the exception message is what getErrorMessage
     * shows, or "" when it is null.
     */
    class HttpNetworkError(val statusCode: Int, message: String): ServerApiNetworkException(message)
    class InternetNoConnectionError(val hashCode: Int, message: String): ServerApiNetworkException(message)
    class InternetNetworkError(val hashCode: Int, message: String): ServerApiNetworkException(message)
    class InternetTimeoutError(val hashCode: Int, message: String): ServerApiNetworkException(message)
    /**
     * Unlike its siblings, message comes first here and panelCode is an optional trailing
     * argument, so a call with only a message leaves panelCode null.
     */
    class WidgetModeChangeFault(message: String, val panelCode: String? = null): ServerApiNetworkException(message)
    /**
     * errorCode keeps whatever code was not recognized, so code on this instance still shows what
     * arrived. It is "" when the JSON overload received no JSON.
     */
    class UnknownError(val errorCode: String, message: String): ServerApiNetworkException(message)

    companion object{
        // The route matters only for code "996": a ServerApiHttpRoute.WidgetMode route gives
        // WidgetModeChangeFault, and a null route or any other route gives ControlFailed. For
        // example, {"code":"996","message":"m","panelCode":"83"} on the WidgetMode route gives
        // WidgetModeChangeFault("m","83"), whose getErrorMessage is the wrong-PIN string.
        fun from(route: HttpRoute? = null, responseJsonObject: JSONObject? = null): ServerApiNetworkException {
            if(responseJsonObject != null) {
                // org.json's optString returns "" for a missing key and the value's string form
                // otherwise. A missing code therefore ends in UnknownError("", message), and a
                // numeric code of 3 becomes "3", which does not match "003" and also becomes
                // UnknownError("3", message).
                val code = responseJsonObject.optString("code")
                val message = responseJsonObject.optString("message")
                val panelCode = responseJsonObject.optString("panelCode")

                // Codes are matched as exact strings, leading zeros included. The code-to-subclass
                // table must be kept the same as in the string overload below and must agree with
                // the code property above.
                return when(code) {
                    "003" -> UserIdIsNotSupported(message)
                    "004" -> PanelIsOffine(message)
                    "008" -> NoPermission(message)
                    "009" -> NotSupportedUserId(message)
                    "010" -> UserIdIsWrong(message)
                    "011" -> PasswordIsWrong(message)
                    "013" -> LinkUserIdNotFound(message)
                    "014" -> ValidateCodeError(message)
                    "015" -> DataNotFound(message)
                    "016" -> NoFileFound(message)
                    "018" -> LogFailedTooManyTimes(message)
                    "019" -> CaptchaInvalid(message)
                    "020" -> AccountHasBeenLinkedAsSlave(message)
                    "021" -> PanelUptimeError(message)
                    "022" -> DahuaIpcamIsBound(message)
                    "023" -> AccountHasExisted(message)
                    "024" -> DealerIsNotMatched(message)
                    "025" -> PanelMasterUpToMax(message)
                    "035", "033" -> ExceedAccessTime(code, message)
                    "034" -> VoucherCodeError(message)
                    "036" -> SceneOrRuleNameIsExisted(message)
                    "039" -> SceneOrRuleCommandLengthOutOfBound(message)
                    "040" -> PanelIsSuspend(message)
                    "044" -> OperationNotAllow(message, message)
                    "045" -> PanelDealerGroupMismatch(message)
                    "501" -> P2pSessionInvalid(message)
                    "502" -> P2pPrivateMode(message)
                    "503" -> P2pIsInCall(message, message)
                    "510" -> IpcamSDCardError(message)
                    "992" -> PinCodeError(message)
                    "995" -> ModeChangeFault(message)
                    "996" -> {
                        // The when tests the route's runtime type against
                        // ServerApiHttpRoute.WidgetMode even though the parameter is declared as
                        // the wider HttpRoute.
                        when (route) {
                            is ServerApiHttpRoute.WidgetMode -> { WidgetModeChangeFault(message, panelCode)  }
                            else -> { ControlFailed(message, message) }
                        }
                    }
                    "997" -> ActionTimeOut(message)
                    "998" -> NoDataFound(message)
                    "999" -> TokenInvalid(message)
                    else -> UnknownError(code, message)
                }
            } else {
                // With no JSON there is neither code nor text, so the result has code "" and
                // getErrorMessage returns the generic unknown string.
                return UnknownError("", "")
            }
        }

        // Builds the same subclasses from a code and message the caller already has, using the
        // same table as the JSON overload. The one difference is that "996" always gives
        // ControlFailed here, so WidgetModeChangeFault comes only from the JSON overload. An
        // unmatched code, including "", gives UnknownError carrying that code.
        fun from(code: String, route: ServerApiHttpRoute? = null, message: String): ServerApiNetworkException {
            return when(code) {
                "003" -> UserIdIsNotSupported(message)
                "004" -> PanelIsOffine(message)
                "008" -> NoPermission(message)
                "009" -> NotSupportedUserId(message)
                "010" -> UserIdIsWrong(message)
                "011" -> PasswordIsWrong(message)
                "013" -> LinkUserIdNotFound(message)
                "014" -> ValidateCodeError(message)
                "015" -> DataNotFound(message)
                "016" -> NoFileFound(message)
                "018" -> LogFailedTooManyTimes(message)
                "019" -> CaptchaInvalid(message)
                "020" -> AccountHasBeenLinkedAsSlave(message)
                "021" -> PanelUptimeError(message)
                "022" -> DahuaIpcamIsBound(message)
                "023" -> AccountHasExisted(message)
                "024" -> DealerIsNotMatched(message)
                "025" -> PanelMasterUpToMax(message)
                "035", "033" -> ExceedAccessTime(code, message)
                "034" -> VoucherCodeError(message)
                "036" -> SceneOrRuleNameIsExisted(message)
                "039" -> SceneOrRuleCommandLengthOutOfBound(message)
                "040" -> PanelIsSuspend(message)
                "044" -> OperationNotAllow(message, message)
                "045" -> PanelDealerGroupMismatch(message)
                "501" -> P2pSessionInvalid(message)
                "502" -> P2pPrivateMode(message)
                "503" -> P2pIsInCall(message, message)
                "510" -> IpcamSDCardError(message)
                "992" -> PinCodeError(message)
                "995" -> ModeChangeFault(message)
                "996" -> {
                    ControlFailed(message, message)
                }
                "997" -> ActionTimeOut(message)
                "998" -> NoDataFound(message)
                "999" -> TokenInvalid(message)
                else -> UnknownError(code, message)
            }
        }
    }
}
