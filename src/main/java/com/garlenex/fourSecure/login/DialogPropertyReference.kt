/*
 * Returns a property reference bound to the given login fragment's mDialog field.
 */
package com.garlenex.fourSecure.login

internal fun dialogPropertyReference(fragment: LoginFragment) = fragment::mDialog
