/*
 * Serializable holder of account credentials, panel MAC and scene number and name, each defaulting
 * to an empty string.
 */
package com.garlenex.fourSecure.models.widgets

import java.io.Serializable

data class SceneApplyParams(
    val account: String = "",
    val password: String = "",
    val panelMac: String = "",
    val sceneNumber: String = "",
    val sceneName: String = ""
) : Serializable
