/*
 * Returns the absolute path of the app's external pictures folder, throwing if that folder is
 * null.
 */
package com.garlenex.fourSecure.login

import android.os.Environment
import com.garlenex.fourSecure.MyApplication

internal object PanelFilePath : () -> String {
    override fun invoke() = MyApplication.instance.applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath
}
