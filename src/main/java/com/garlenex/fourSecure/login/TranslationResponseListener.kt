/*
 * Receives a downloaded translation archive as bytes and writes it to the localization zip path.
 * It then unzips it into the localizable folder, imports that folder, switches localization to
 * remote resources and saves the new translation version. Each stage logs and stops the chain on
 * failure, so the resource type and stored version change only after every earlier step has
 * succeeded. The Result given at construction supplies the version number and must be a Success.
 */
package com.garlenex.fourSecure.login

import android.util.Log
import com.android.volley.Response
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.translation.TranslInfoData
import com.garlenex.fourSecure.services.networking.NetworkException
import com.garlenex.fourSecure.services.localization.LocalizationManager
import com.garlenex.fourSecure.utils.archive.ZipArchive
import java.io.File
import java.io.FileOutputStream

internal class TranslationResponseListener(
    private val loginFragment: LoginFragment,
    private val result: Result<TranslInfoData, NetworkException>
) :
    Response.Listener<ByteArray> {
    override fun onResponse(response: ByteArray?) {
        // A null body is only logged, and no file is touched.
        if (response == null) {
            LogUtils.e(loginFragment.TAG, "[Download] Failure : response = $response")
            return
        }
        val zipFile: File = LocalizationManager.getZipFilePath()
        LogUtils.d(loginFragment.TAG, "download to $zipFile")
        if (!zipFile.exists()) {
            zipFile.createNewFile()
        }
        try {
            // use closes the stream even if write throws; an existing file is overwritten, not
            // appended to.
            FileOutputStream(zipFile).use { fos ->
                fos.write(response)
            }
            // unzip reponse data
            val folder: File = LocalizationManager.getLocalizableFolderPath()
            LogUtils.d(loginFragment.TAG, "\uD83C\uDF0F [Step3] Unzip localizable zip")
            LogUtils.d(loginFragment.TAG, "Unzip to $folder")
            try {
                ZipArchive.unzip(zipFile, folder)
            } catch (e: Exception) {
                LogUtils.e(
                    loginFragment.TAG,
                    "Unzip failure e: " + (e.localizedMessage ?: "")
                )
                return
            }
            // The zip is deleted only after a successful unzip; if unzipping fails, it stays on
            // disk.
            zipFile.delete()
            LogUtils.d(
                loginFragment.TAG,
                "\uD83C\uDF0F [Step4] Import localizable folder to restring"
            )
            try {
                // On import failure neither the resource type nor the stored version changes.
                LocalizationManager.importLocalizableFolder(
                    folder,
                    true
                )
            } catch (e: Exception) {
                Log.e(
                    loginFragment.TAG, "Import localizable folder failure: " +
                            (e.localizedMessage ?: "")
                )
                return
            }
            LogUtils.d(
                loginFragment.TAG,
                "\uD83C\uDF0F [Step5] update resourceType of LocalizationManager to remote"
            )
            LocalizationManager.setResourceType(LocalizationManager.ResourceType.Remote)
            LogUtils.d(
                loginFragment.TAG,
                "\uD83C\uDF0F [Step6] Set newTranslVer into SharedPref"
            )
            // The cast assumes the info request succeeded; any other Result throws here and is
            // reported by the outer catch. toIntOrNull turns "12" into 12 but "1.2" or "" into
            // null, in which case no version is saved although the resource type is already
            // remote.
            val newVer: Int? = (result as Result.Success<TranslInfoData>).data.version.toIntOrNull()
            newVer?.let {
                LogUtils.d(
                    loginFragment.TAG,
                    "Set newTranslVer $it into UserDefaults"
                )
                SharedPreferencesHelper(MyApplication.instance).putTranslVer(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e(
                loginFragment.TAG, "Write localizable zip file failure: " +
                        (e.localizedMessage ?: "")
            )
        }
    }
}
