package com.garlenex.fourSecure.command

/**
 * Most values take the form "METHOD:path", with the HTTP verb before the colon. Each lazy value is
 * built on first read and reused afterwards.
 */
object HomePortalCommands {
    val PANEL_ONLINE by lazy { "GET:panel/online" }
    val PANEL_PASS_CODE by lazy { "GET:panel/pass_code" }
    val PANEL_PIN_CODE by lazy { "GET:panel/pin_code" }
    val PANEL_PRIVATE_GROUP by lazy { "GET:panel/group" }
    val PANEL_PRIVATE_GROUP_CHANGE by lazy { "POST:panel/change" }
    val PANEL_PROVISION_GET by lazy { "GET:panel/provision/v2" }
    val PANEL_READY by lazy { "GET:panel/ready" }
    val PANEL_STATUS by lazy { "GET:panel/status" }
    val PANEL_TEST_SIREN by lazy { "POST:panel/test_siren" }
    val PANEL_TRIGGER_POST by lazy { "POST:panel/trigger" }
    val PIN_CODE_ADD by lazy { "POST:panel/pin_code" }
    val PIN_CODE_BIND_FP by lazy { "POST:auth/pincode" }
    /**
     * Unlike most entries, this has no method prefix; "panel/pin_code" is also paired with GET,
     * POST and PUT above and below.
     */
    val PIN_CODE_DELETE by lazy { "panel/pin_code" }
    val PIN_CODE_PUT by lazy { "PUT:panel/pin_code" }
    val POST_BILLING_URL by lazy { "POST:billing/initiate" }
    val POST_PANEL_DEVICE by lazy { "POST:panel/device" }
    val POST_PANEL_LEARNING by lazy { "POST:panel/learning" }
    /**
     * Path only, with no method prefix.
     */
    val POST_USER_IMAGE by lazy { "user/avatar" }
    val PUT_PANEL_INFO by lazy { "PUT:panel/info" }
    val REGISTER_CHECK_USER_ID by lazy { "GET:register/check_user_id" }
    val REGISTER_FORGOT by lazy { "GET:register/forgot" }
    val REGISTER_INSTALLER_POST by lazy { "POST:register/installer" }
    val REGISTER_IPCAM by lazy { "POST:register/ipcam" }
    val REGISTER_LINK_PANEL_POST by lazy { "POST:register/link_panel" }
    val REGISTER_LINK_USER_POST by lazy { "POST:register/link_user" }
    val REGISTER_PANEL by lazy { "POST:register/panel" }
    val REGISTER_RESEND_VERIFY_CODE_POST by lazy { "POST:register/resend_verify_code" }
    val REGISTER_SIP_POST by lazy { "POST:register/brpd_voip" }
    val REGISTER_USER_DELETE by lazy { "DELETE:register/user" }
    val REGISTER_USER_POST by lazy { "POST:register/user" }
    val REGISTER_USER_PUT by lazy { "PUT:register/user" }
    val REGISTER_VERIFY_CODE_POST by lazy { "POST:register/verify_code" }
    /**
     * Path only; REPORT_PUSH_TOKEN_GET uses the same path with a "GET:" prefix.
     */
    val REPORT_PUSH_TOKEN_DELETE by lazy { "report/push_token" }
    val REPORT_PUSH_TOKEN_GET by lazy { "GET:report/push_token" }
    /**
     * Path only, with no method prefix.
     */
    val ROOM_IMAGE by lazy { "room/image" }
    val ROOM_ROOM_DATA by lazy { "GET:room/room_data" }
}
