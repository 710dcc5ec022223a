package com.garlenex.fourSecure.command

/**
 * Holds the command strings for installer, panel and IP cam requests to the FourSecure server.
 * Most values take the form "METHOD:path", with the HTTP method in capitals before the first colon
 * and a path with no leading slash, such as "GET:installer/dashboard". Several commands share a
 * path and differ only in that prefix: "installer/panel" appears with GET, POST and PUT, and
 * "ipcam/p2p_video" with POST, PUT and DELETE. Only the prefix tells these apart, so any lookup
 * must match the whole string, not just the path. A constant's name does not always repeat its
 * path: IPCAM_RECORD_VIDEO holds "ipcam/recorded_video_list", IPCAM_SD_CARD_RECORDING holds
 * "ipcam/loop_record", and INSTALLER_FORGET_V2_GET holds "installer/forgot/v2". Search by value
 * when tracing a request. Each value is a lazy property, so it is built once on first read with
 * Kotlin's default synchronized lazy and then returned unchanged.
 */
object HomePortalCommands {

    /**
     * Command to [post] an installer access parameter to FourSecure server.
     */
    val INSTALLER_ACCESS_POST: String by lazy { "POST:installer/access" }

    /**
     * Command to [post] an installer avatar image to FourSecure server.
     */
    val INSTALLER_AVATAR_POST: String by lazy { "installer/avatar" }

    /**
     * Command to [get] the installer device fault from FourSecure server.
     */
    val INSTALLER_DASHBOARD_DEVICE_FAULT_GET: String by lazy { "GET:installer/dashboard/device_fault" }

    /**
     * Command to [get] the installer dashboard information from FourSecure server.
     */
    val INSTALLER_DASHBOARD_GET: String by lazy { "GET:installer/dashboard" }

    /**
     * Command to [get] the installer panel fault from FourSecure server.
     */
    val INSTALLER_DASHBOARD_PANEL_FAULT_GET: String by lazy { "GET:installer/dashboard/panel_fault" }

    /**
     * Command to [post] the dealer request to FourSecure server.
     */
    val INSTALLER_DEALER_POST: String by lazy { "POST:installer/dealer" }

    /**
     * Command to [get] request forgot installer V2 to FourSecure server.
     */
    val INSTALLER_FORGET_V2_GET: String by lazy { "GET:installer/forgot/v2" }

    /**
     * This defines commands for Installer
     * Command to [get] the installer information from FourSecure server.
     */
    val INSTALLER_INFO_GET: String by lazy { "GET:installer/info" }

    /**
     * Command to [post] an installer information to FourSecure server.
     */
    val INSTALLER_INFO_POST: String by lazy { "POST:installer/info" }

    /**
     * Command to [post] the link user request to FourSecure server.
     */
    val INSTALLER_LINK_USER_POST: String by lazy { "POST:installer/link_user" }

    /**
     * Command to [post] the installer login data to FourSecure server.
     */
    val INSTALLER_LOGIN_POST: String by lazy { "POST:installer/login" }

    /**
     * This defines commands for Panel
     * Command to [delete] the panel from FourSecure server.
     */
    val INSTALLER_PANEL_DELETE: String by lazy { "installer/panel" }

    /**
     * Command to [get] the panel from FourSecure server.
     */
    val INSTALLER_PANEL_GET: String by lazy { "GET:installer/panel" }

    /**
     * Command to [post] a panel to FourSecure server.
     */
    val INSTALLER_PANEL_POST: String by lazy { "POST:installer/panel" }

    /**
     * Command to [put] the panel data to FourSecure server.
     */
    val INSTALLER_PANEL_PUT: String by lazy { "PUT:installer/panel" }

    /**
     * Command to [post] an installer user request to FourSecure server.
     */
    val INSTALLER_USER_POST: String by lazy { "POST:installer/user" }

    /**
     * This defines commands for IPCAM
     * Command to [post] the request to FourSecure server to answer the IP cam.
     */
    val IPCAM_ANSWER: String by lazy { "POST:ipcam/answer" }

    /**
     * Command to [post] the request to FourSecure server to beep the IP cam.
     */
    val IPCAM_BEEP: String by lazy { "POST:ipcam/beep" }

    /**
     * Command to [get] the request to FourSecure server to check the IP cam connection.
     */
    val IPCAM_CHECK_CONNECTION: String by lazy { "GET:ipcam/check_connection" }

    /**
     * Command to [get] the request to FourSecure server to get the IP cam device.
     */
    val IPCAM_DEVICE: String by lazy { "GET:ipcam/device" }

    /**
     * Command to [post] the request to FourSecure server to export the IP cam record video.
     */
    val IPCAM_EXPORT_RECORD_VIDEO_POST: String by lazy { "POST:ipcam/export_record_video" }

    /**
     * Command to [post] the request to FourSecure server to hang up the IP cam.
     */
    val IPCAM_HANGUP: String by lazy { "POST:ipcam/hangup" }

    /**
     * Command to [get] the request to FourSecure server to get the IP cam key.
     */
    val IPCAM_KEY: String by lazy { "GET:ipcam/key" }

    /**
     * Command to [put] the request to FourSecure server to limit the IP cam.
     */
    val IPCAM_LIMIT: String by lazy { "PUT:ipcam/limit" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam media img.
     */
    val IPCAM_MEDIA_IMG: String by lazy { "POST:ipcam/media/img" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam media video.
     */
    val IPCAM_MEDIA_VIDEO: String by lazy { "POST:ipcam/media/video" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam night mode.
     */
    val IPCAM_NIGHT_MODE: String by lazy { "POST:ipcam/night_mode" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam p2p video.
     */
    val IPCAM_P2P_VIDEO: String by lazy { "POST:ipcam/p2p_video" }

    /**
     * Command to [delete] the request to FourSecure server to delete the IP cam p2p video.
     */
    val IPCAM_P2P_VIDEO_DELETE: String by lazy { "DELETE:ipcam/p2p_video" }

    /**
     * Command to [put] the request to FourSecure server to input the IP cam p2p video.
     */
    val IPCAM_P2P_VIDEO_PUT: String by lazy { "PUT:ipcam/p2p_video" }

    /**
     * Command to [post] the request to FourSecure server to get the IP cam recorded video list.
     */
    val IPCAM_RECORD_VIDEO: String by lazy { "POST:ipcam/recorded_video_list" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam p2p recorded video control.
     */
    val IPCAM_RECORD_VIDEO_CONTROL: String by lazy { "POST:ipcam/p2p_recorded_video_control" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam sd card loop recording.
     */
    val IPCAM_SD_CARD_RECORDING: String by lazy { "POST:ipcam/loop_record" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam setting.
     */
    val IPCAM_SETTING: String by lazy { "POST:ipcam/setting" }
}
