package com.garlenex.fourSecure.model.api

import com.garlenex.fourSecure.model.SceneData
import com.google.gson.annotations.SerializedName

/**
 * Reply of ha/scenes. A missing "data" reads as an empty list.
 */
class GetScenesResponse {
    @SerializedName("data")
    var data: List<SceneData> = arrayListOf()
}
