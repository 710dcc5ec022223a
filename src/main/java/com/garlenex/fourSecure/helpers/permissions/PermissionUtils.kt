/*
 * Static helpers for runtime and overlay permissions. Callers check the target SDK and the overlay
 * grant, then open the overlay settings page or request the runtime permissions still missing. The
 * system reports those outcomes later through the activity's callbacks, not through these return
 * values.
 */
package com.garlenex.fourSecure.helpers.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.garlenex.fourSecure.helpers.Constants
import java.lang.ref.WeakReference

class PermissionUtils {
    companion object {
        fun checkTargetSdkVersion(context: Context): Boolean {
            // 23 is the level that Build.VERSION_CODES.M names below; apps targeting lower levels
            // do not get runtime permission prompts.
            return context.applicationInfo.targetSdkVersion >= 23
        }

        fun isHasOverlaysPermission(context: Context): Boolean {
            // Settings.canDrawOverlays exists only from API 23, so older devices are treated as
            // already granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return Settings.canDrawOverlays(context)
            return true
        }

        /**
         * Opens the system overlay settings page for this package. The outcome comes back through
         * onActivityResult with request code PERMISSION_REQUEST_ACTION_MANAGE_OVERLAY.
         */
        fun doRequestOverlayPermission(activity: Activity) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.data = Uri.parse("package:${activity.packageName}")
            activity.startActivityForResult(intent, Constants.PERMISSION_REQUEST_ACTION_MANAGE_OVERLAY)
        }

        fun requestPermissions(activityWeakRef: WeakReference<Activity>, permissions: ArrayList<String>, requestCode: Int): Boolean {
            if (permissions.size == 0)
                return true

            // Starts as a copy of every requested permission and drops each one already granted.
            // For example, [CAMERA, RECORD_AUDIO] with CAMERA granted leaves [RECORD_AUDIO].
            val requestList: MutableList<String> = ArrayList()
            requestList.addAll(permissions)
            // If the activity has been collected, nothing is checked or requested and the full
            // list stays, so the method returns false.
            activityWeakRef.get()?.also {
                val applicationContext = it.applicationContext
                permissions.forEach { permission ->
                    if (ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_GRANTED)
                        requestList.remove(permission)
                }
                if (requestList.size > 0) {
                    ActivityCompat.requestPermissions(it, requestList.toTypedArray(), requestCode)
                }
            }

            // True only when every permission was already granted
            return requestList.isEmpty()
        }

        fun isGranted(contextWeakRef: WeakReference<Context>, permission: String): Boolean {
            try {
                // A cleared reference makes !! throw, and the catch turns that into a false
                // result.
                val context = contextWeakRef.get()!!
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            return false
        }
    }
}
