package com.garlenex.fourSecure.services.localization

import android.app.Application
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.utils.localization.LocalizationFileParser
import dev.b3nedikt.restring.Restring
import java.io.File
import java.util.Locale

/**
 * Chooses between the bundled strings (Local) and the translations downloaded from the server
 * (Remote), and feeds the downloaded strings.xml files to Restring.
 */
object LocalizationManager {

    private val TAG: String = LocalizationManager::class.java.simpleName

    private const val ZIP_FILE_NAME = "localizable.zip"
    private const val LOCALIZABLE_FOLDER_NAME = "localizable"

    enum class ResourceType { Local, Remote }

    /**
     * Read on every string lookup by MyApplication and SingleFragmentActivity.
     */
    @set:JvmName("updateResourceType")
    var resourceType: ResourceType = ResourceType.Local

    fun setResourceType(type: ResourceType) {
        resourceType = type
    }

    /**
     * Starts Restring and loads the translations imported on an earlier run, if any.
     */
    fun initRestring(application: Application) {
        Restring.init(application)
        val folder = File(application.filesDir, LOCALIZABLE_FOLDER_NAME)
        if (folder.isDirectory) {
            try {
                importLocalizableFolder(folder, true)
            } catch (e: Exception) {
                LogUtils.e(TAG, "Import localizable folder failure: " + (e.localizedMessage ?: ""))
            }
        }
    }

    /**
     * Where the translation zip is downloaded to.
     */
    fun getZipFilePath(): File = File(MyApplication.instance.filesDir, ZIP_FILE_NAME)

    /**
     * Where the translation zip is unpacked to; created if missing.
     */
    fun getLocalizableFolderPath(): File {
        val folder = File(MyApplication.instance.filesDir, LOCALIZABLE_FOLDER_NAME)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return folder
    }

    /**
     * Puts the strings of every .xml file in folder (and, when recursive, in its subfolders) into
     * Restring. The locale comes from the file's folder when that is an Android "values-xx[-rYY]"
     * folder ("values" alone is English), otherwise from the file name ("fr.xml", "zh-TW.xml",
     * "zh_TW.xml").
     */
    fun importLocalizableFolder(folder: File, recursive: Boolean) {
        val files = folder.listFiles() ?: return
        for (file in files.sortedBy { it.name }) {
            if (file.isDirectory) {
                if (recursive) {
                    importLocalizableFolder(file, true)
                }
            } else if (file.name.endsWith(".xml", ignoreCase = true)) {
                val locale = localeOf(file)
                val strings = LocalizationFileParser.parse(file)
                LogUtils.d(TAG, "import ${strings.size} strings for $locale from ${file.path}")
                Restring.putStrings(locale, strings)
            }
        }
    }

    private fun localeOf(file: File): Locale {
        val parentName = file.parentFile?.name ?: ""
        val tag = when {
            parentName == "values" -> "en"
            parentName.startsWith("values-") -> parentName.removePrefix("values-")
            else -> file.nameWithoutExtension
        }
        return Locale.forLanguageTag(tag.replace("-r", "-").replace('_', '-'))
    }
}
