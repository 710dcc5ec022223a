package com.garlenex.fourSecure.helpers.permissions

interface OnPermissionsResult {
    /** Gets the permissions that PermissionsRequest found held. */
    fun successPermission(permissions: List<String>)
}
