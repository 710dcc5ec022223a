/*
 * Carries registration fields; verifyCode and dealerId default to null and can be reassigned.
 */
package com.garlenex.fourSecure.installer

data class RegisterData constructor(
    val userId: String,
    val email: String,
    var verifyCode: String? = null,
    var dealerId: String? = null)
