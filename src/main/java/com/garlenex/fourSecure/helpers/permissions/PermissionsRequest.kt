package com.garlenex.fourSecure.helpers.permissions

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

/**
 * Build one with with(). Permissions accumulate across repeated permissions() calls.
 */
class PermissionsRequest private constructor(activity: Activity) {
    private val mActivity: Activity? = activity
    private val mPermissions: MutableList<String> = ArrayList()
    private var mRequestAgain = false

    fun permissions(vararg permissions: String): PermissionsRequest {
        mPermissions.addAll(permissions)

        return this
    }

    fun requestAgain(): PermissionsRequest {
        mRequestAgain = true
        return this
    }

    /**
     * Throws if no permissions were added. Apps targeting below API 23 return without a callback.
     * If the overlay is held, the requested permissions already granted are reported as a success.
     * Otherwise the overlay settings page opens and no callback fires.
     */
    fun requestPermissions(permissionResult: OnPermissionsResult) {
        if (mPermissions.isEmpty()) {
            throw IllegalArgumentException("The requested permission cannot be empty")
        }

        if (mActivity == null) {
            throw IllegalArgumentException("The activity is empty")
        }

        if (!PermissionUtils.checkTargetSdkVersion(mActivity)) {
            return
        }

        if (PermissionUtils.isHasOverlaysPermission(mActivity)) {
            permissionResult.successPermission(mPermissions.filter { PermissionUtils.isGranted(WeakReference<Context>(mActivity), it) })
        } else {
            PermissionUtils.doRequestOverlayPermission(mActivity)
        }
    }

    companion object {
        fun with(activity: Activity): PermissionsRequest {
            return PermissionsRequest(activity)
        }
    }
}
