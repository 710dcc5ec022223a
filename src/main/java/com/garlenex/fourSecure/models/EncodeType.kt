/*
 * Encoding choices, each carrying the string label stored in type.
 */
package com.garlenex.fourSecure.models

enum class EncodeType(val type: String) {
    Base64 ("base64"),
    MD5 ("MD5"),
    None("none")
}
