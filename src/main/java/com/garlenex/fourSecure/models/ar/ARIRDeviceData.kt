/*
 * Builds an infrared-only device record from a JSON object, with the same keys and conversions as
 * the combined infrared and camera record but no camera fields. All values are read once in the
 * constructor into read-only properties.
 */
package com.garlenex.fourSecure.models.ar

import org.json.JSONObject

class ARIRDeviceData(jsonObject: JSONObject) : ARDeviceData, ARIRViewingAngle {
  override val name: String
  override val category: ARDeviceCategory
  override val imageUrl: String
  override val installationHeight: Float
  override val installationHeightMinOffset: Float
  override val installationHeightMaxOffset: Float

  // IR
  override val irInstallationHeightOffset: Float
  override val irMinVerticalAngle: Double
  override val irMaxVerticalAngle: Double
  override val irHorizontalAngle: Double
  override val irMaxVisualRange: Float

  init {
    this.name = jsonObject.optString("name")
    // An absent config_data becomes an empty object, after which the numeric reads below throw.
    val configData = jsonObject.optJSONObject("config_data") ?: JSONObject()
    this.category = ARDeviceCategory.from(configData.optString("deviceCategory"))
    this.imageUrl = configData.optString("imageUrl")
    this.installationHeight = configData.optString("installationHeight").toFloat()
    this.installationHeightMinOffset = configData.optString("installationHeightMinOffset").toFloat()
    this.installationHeightMaxOffset = configData.optString("installationHeightMaxOffset").toFloat()
    this.irInstallationHeightOffset = configData.optString("irInstallationHeightOffset").toFloat()
    this.irMinVerticalAngle = configData.optString("irMinVerticalAngle").toDouble()
    this.irMaxVerticalAngle = configData.optString("irMaxVerticalAngle").toDouble()
    this.irHorizontalAngle = configData.optString("irHorizontalAngle").toDouble()
    // Read from the key irVisualRange.
    this.irMaxVisualRange = configData.optString("irVisualRange").toFloat()
  }
}
