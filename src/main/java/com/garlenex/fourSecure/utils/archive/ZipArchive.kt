package com.garlenex.fourSecure.utils.archive

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Unpacks zip files, such as the translation bundle downloaded after login.
 */
object ZipArchive {

    /**
     * Extracts every entry of [zipFile] into [targetFolder], creating folders as needed and
     * overwriting files of the same name. An entry whose path would land outside the target
     * folder throws an IOException, as does a broken archive.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun unzip(zipFile: File, targetFolder: File) {
        if (!targetFolder.exists() && !targetFolder.mkdirs()) {
            throw IOException("Cannot create folder $targetFolder")
        }
        val targetPath = targetFolder.canonicalPath + File.separator
        ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val outFile = File(targetFolder, entry.name)
                if (!outFile.canonicalPath.startsWith(targetPath)) {
                    throw IOException("Zip entry outside the target folder: ${entry.name}")
                }
                if (entry.isDirectory) {
                    if (!outFile.isDirectory && !outFile.mkdirs()) {
                        throw IOException("Cannot create folder $outFile")
                    }
                } else {
                    val parent = outFile.parentFile
                    if (parent != null && !parent.isDirectory && !parent.mkdirs()) {
                        throw IOException("Cannot create folder $parent")
                    }
                    FileOutputStream(outFile).use { out -> zip.copyTo(out) }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }
}
