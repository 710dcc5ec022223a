/*
 * Exception that carries an integer size along with its message.
 */
package com.garlenex.fourSecure.helpers.Chiper

class AESKeyException(message: String, val size: Int) : Exception(message)
