/*
 * Builds a device record with both an infrared and a camera viewing cone from a JSON object,
 * reading every value once in the constructor into read-only properties. The name comes from the
 * top level and everything else from the nested config_data object, where numbers are read as
 * strings and then converted, so JSON numbers and numeric strings both parse.
 */
package com.garlenex.fourSecure.models.ar

import org.json.JSONObject

class ARIRCamDeviceData(jsonObject: JSONObject) : ARDeviceData, ARIRViewingAngle, ARCamViewingAngle {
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

  // Cam
  override val camInstallationHeightOffset: Float
  override val camMinVerticalAngle: Double
  override val camMaxVerticalAngle: Double
  override val camHorizontalAngle: Double
  override val camMaxVisualRange: Float

  init {
    this.name = jsonObject.optString("name")
    // A missing config_data falls back to an empty object, so the name is still read but the first
    // numeric conversion below then throws.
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
    // The JSON key is irVisualRange, not irMaxVisualRange, and the camera range below is read from
    // camVisualRange.
    this.irMaxVisualRange = configData.optString("irVisualRange").toFloat()
    this.camInstallationHeightOffset = configData.optString("camInstallationHeightOffset").toFloat()
    this.camMinVerticalAngle = configData.optString("camMinVerticalAngle").toDouble()
    this.camMaxVerticalAngle = configData.optString("camMaxVerticalAngle").toDouble()
    this.camHorizontalAngle = configData.optString("camHorizontalAngle").toDouble()
    this.camMaxVisualRange = configData.optString("camVisualRange").toFloat()
  }
}
