/*
 * Offers app-wide helpers that use the application context for strings and toasts. It also logs
 * the user out: the server logout completes asynchronously, then every activity in the task is
 * closed and the login screen is opened as a fresh task.
 */
package com.garlenex.fourSecure.utils

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.garlenex.fourSecure.WearApplication
import com.garlenex.fourSecure.service.ServerApiNetworkManager
import com.garlenex.fourSecure.ui.LoginActivity
import java.lang.ref.WeakReference

object Util {
    fun getString(resId: Int): String {
        return WearApplication.instance.applicationContext.getString(resId)
    }

    fun showToast(message: String, duration: Int = Toast.LENGTH_LONG) {
        Toast.makeText(WearApplication.instance.applicationContext, message, duration).show()
    }

    fun logout(activity: Activity) {
        // A weak reference keeps the pending logout callback from holding the activity in memory.
        val weakActivity = WeakReference<Activity>(activity)

        ServerApiNetworkManager.logout {
            weakActivity.get()?.apply {
                // Nothing happens if the activity has already been collected or is finishing.
                if (!isFinishing) {
                    finishAffinity()

                    application.apply {
                        startActivity(
                            Intent(
                                applicationContext,
                                LoginActivity::class.java
                            ).apply {
                                // NEW_TASK is needed because the start goes through the
                                // application rather than an activity. CLEAR_TASK makes the login
                                // screen the only activity left in the task.
                                addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}
