/*
 * Serializable panel address passed as an intent extra; state kept in short form.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import java.io.Serializable

data class PanelLocationInfo(var address: String, var address2: String, var city: String, var state /* short format */: String, var zipCode: String) : Serializable
