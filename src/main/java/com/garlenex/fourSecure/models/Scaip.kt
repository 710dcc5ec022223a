package com.garlenex.fourSecure.models

/**
 * The panel's SCAIP reporting account as SCAIP_GET answers it (scaip_no, default_phone_number,
 * activate, server_ip, server_port).
 */
data class Scaip(
    val scaipNo: String,
    val defaultPhone: String,
    val activate: String,
    val serverIp: String,
    val serverPort: String
)
