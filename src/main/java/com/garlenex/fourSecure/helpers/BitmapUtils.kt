package com.garlenex.fourSecure.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import com.garlenex.fourSecure.MyApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Stores and loads the user's pictures (e.g. panel images) as JPEG files in folders under the
 * app's private files directory.
 */
object BitmapUtils {

    /** Folder of the panel (catalog) pictures. */
    const val CataLogDir = "catalog"

    private const val TAG = "[BitmapUtils]"
    private const val JPEG_QUALITY = 90

    interface OnSavedListener {
        fun onSuccess(path: String)
    }

    /**
     * Path of the named folder under the app's files directory; the folder is created if missing.
     */
    fun getBitmapFolderPath(dirName: String): String {
        val folder = File(MyApplication.instance.filesDir, dirName)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return folder.absolutePath
    }

    /**
     * The bitmap scaled to the given size; a non-positive size keeps the bitmap as it is.
     */
    fun getScaleBitmap(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        if (targetWidth <= 0 || targetHeight <= 0) return bitmap
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    /**
     * Writes the bitmap as JPEG to folderPath/fileName (replacing any file there). The listener
     * hears of success only; a failed write is logged.
     */
    fun saveToStorage(bitmap: Bitmap, folderPath: String, fileName: String, listener: OnSavedListener?) {
        val folder = File(folderPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val file = File(folder, fileName)
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                out.flush()
            }
            listener?.onSuccess(file.absolutePath)
        } catch (e: IOException) {
            LogUtils.e(TAG, "save failed: ${file.absolutePath} $e")
        }
    }

    /**
     * The decoded picture, or null if the file is missing or can't be decoded.
     */
    fun loadFromStorage(file: File): Bitmap? {
        if (!file.exists()) return null
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * A copy of the bitmap drawn with the given alpha (0 transparent .. 255 opaque).
     */
    fun getTransparentBitmap(bitmap: Bitmap, alpha: Int): Bitmap? {
        return try {
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()
            paint.alpha = alpha
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            result
        } catch (e: Exception) {
            LogUtils.e(TAG, "getTransparentBitmap failed: $e")
            null
        }
    }

    /**
     * Deletes folderPath/fileName; true if the file is gone afterwards.
     */
    fun deleteFromStorage(folderPath: String, fileName: String): Boolean {
        val file = File(folderPath, fileName)
        return !file.exists() || file.delete()
    }
}
