package com.garlenex.fourSecure.model.api

import com.garlenex.fourSecure.model.AreaData
import com.google.gson.annotations.SerializedName

/**
 * Reply of GET panel/mode: one entry per area. A missing "data" reads as an empty list.
 */
class GetSecurityModeResponse {
    @SerializedName("data")
    var data: List<AreaData> = arrayListOf()
}
