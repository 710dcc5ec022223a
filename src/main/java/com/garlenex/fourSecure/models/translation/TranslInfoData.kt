/*
 * Holds a translation file's url, filename and version, read once from JSON, with version taken
 * from the timestamp key; absent keys become empty strings through optString.
 */
package com.garlenex.fourSecure.models.translation

import org.json.JSONObject

class TranslInfoData(jsonObject: JSONObject) {
    var url: String
    var version: String
    var filename: String

    init {
        url = jsonObject.optString("url")
        version = jsonObject.optString("timestamp")
        filename = jsonObject.optString("filename")
    }
}
