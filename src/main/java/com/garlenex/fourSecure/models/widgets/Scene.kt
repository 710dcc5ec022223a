/*
 * Builds a scene from one server JSON object by copying the id, mac, name, no and scene_type keys;
 * optString leaves any missing key as an empty string.
 */
package com.garlenex.fourSecure.models.widgets

import org.json.JSONObject

class Scene(jsonObject: JSONObject) {
    var id = ""
    var panelMac = ""

    var name = ""
    var sceneNumber = ""

    var sceneType = ""
    /**
     * Not read from JSON, so every new scene starts unchecked.
     */
    var isChecked = false

    init {
        id = jsonObject.optString("id")
        panelMac = jsonObject.optString("mac")
        name = jsonObject.optString("name")
        sceneNumber = jsonObject.optString("no")
        sceneType = jsonObject.optString("scene_type")
    }
}
