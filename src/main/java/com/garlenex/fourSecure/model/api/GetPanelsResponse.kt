package com.garlenex.fourSecure.model.api

import com.garlenex.fourSecure.model.PanelData
import com.google.gson.annotations.SerializedName

/**
 * Reply of panels/panels. A missing "data" reads as an empty list.
 */
class GetPanelsResponse {
    @SerializedName("data")
    var data: List<PanelData> = arrayListOf()
}
