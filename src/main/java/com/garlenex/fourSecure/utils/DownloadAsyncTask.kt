/*
 * Downloads one file from an HTTP link on a background thread into a folder and reports each stage
 * to an OnDownloadListener. The framework calls onPreExecute, then doInBackground, whose
 * publishProgress calls reach onProgressUpdate, and finally either onPostExecute or, once
 * cancel(true) has been called, onCancelled. Each of these hooks forwards to the listener.
 * doInBackground checks the response code, takes a file name from Content-Disposition or from the
 * link, keeps the target inside directory, then streams the body to it. The result is the target's
 * absolute path, or an empty string when the task stops before choosing a target.
 */
package com.garlenex.fourSecure.utils

import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import com.garlenex.fourSecure.helpers.Helper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Matcher
import java.util.regex.Pattern

class DownloadAsyncTask(private val listener: OnDownloadListener) : AsyncTask<String, DownloadAsyncTask.DownloadInfo, String>() {

  companion object {
    private val TAG = DownloadAsyncTask::class.java.simpleName
    private const val BUFFER_SIZE = 4096
  }

  /**
   * Matches a run of letters, digits, underscores and hyphens, then any one character, then "bin".
   * It is used only when the response has no Content-Disposition header.
   */
  private val FILE_NAME_PATTERN = "[a-zA-Z_0-9\\-]*(.bin)"

  /**
   * One instance is created per download and changed on every chunk, so the listener receives the
   * same object each time. totalSize is the Content-Length, which HttpURLConnection gives as -1
   * when it is unknown.
   */
  data class DownloadInfo(var progressSize: Int, val totalSize: Int)

  interface OnDownloadListener {
    fun onPreExecute()
    fun onProgressUpdate(downloadInfo: DownloadInfo)
    fun onPostExecute(filePath: String)
    fun onCancelled(filePath: String)
  }

  /**
   * Target folder, public Downloads by default. It can be replaced before execute, because
   * doInBackground and isInsideDirectory both read it only when the task runs.
   */
  var directory: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

  override fun onPreExecute() {
    super.onPreExecute()
    listener.onPreExecute()
  }

  override fun doInBackground(vararg links: String?): String {
    var filePath = ""
    var httpConnection: HttpURLConnection? = null

    try {
      val downloadLink = links[0]!!
      val url = URL(downloadLink)
      httpConnection = url.openConnection() as HttpURLConnection

      val responseCode: Int = httpConnection.responseCode

      Log.d(TAG, "[Server] responseCode = $responseCode, responseMessage = ${httpConnection.responseMessage}")

      // A reply other than 200 cancels the task, so onCancelled receives the still empty path.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        cancel(true)
        httpConnection.disconnect()
        return filePath
      }

      val fileName = getFileName(httpConnection, downloadLink)
      val contentType = httpConnection.contentType
      val contentLength = httpConnection.contentLength
      Log.d(TAG, "[File] Content-Type = $contentType, Content-Length = $contentLength, fileName = $fileName")

      if (fileName.isEmpty()) {
        cancel(true)
        httpConnection.disconnect()
        return filePath
      }

      // Create directory if it does not exist
      if (!directory.exists()) {
        directory.mkdirs()
      }

      val targetFile = File(directory, fileName)
      // Rejects names that resolve outside directory, such as "../x.bin", which a
      // Content-Disposition value could carry.
      if (!isInsideDirectory(targetFile)) {
        cancel(true)
        httpConnection.disconnect()
        return filePath
      }

      val inputStream = httpConnection.inputStream
      // filePath is set before any byte is written, so a failure or cancel during the copy still
      // reports the path of the partly written file.
      val firmwareFile: File = targetFile.also {
        deleteFile(it)
        filePath = it.absolutePath
      }

      val outputStream = FileOutputStream(firmwareFile)

      try {
        var downloadInfo = DownloadInfo(0, contentLength)

        var bytesRead = 0
        var totalBytesRead = 0
        val buffer = ByteArray(BUFFER_SIZE)

        bytesRead = inputStream.read(buffer)
        // Checking isCancelled ends the copy soon after cancel is called from another thread. Each
        // chunk is written and then reported. For example, if every read fills the buffer, a
        // 10000-byte body reports progress of 4096, 8192 and then 10000.
        while (bytesRead != -1 && !isCancelled) {
          outputStream.write(buffer, 0, bytesRead)
          totalBytesRead += bytesRead
          downloadInfo.progressSize = totalBytesRead
          publishProgress(downloadInfo)
          bytesRead = inputStream.read(buffer)
        }
      } finally {
        outputStream.close()
        inputStream.close()
      }
    } catch (e: IOException) {
      httpConnection?.disconnect()
      cancel(true)
      Helper.logExecptionStackTrace(e)
      return filePath
    }

    try {
      httpConnection!!.disconnect()
    } catch (e: IOException) {
      cancel(true)
      Helper.logExecptionStackTrace(e)
      return filePath
    }
    return filePath
  }

  override fun onProgressUpdate(vararg values: DownloadInfo?) {
    super.onProgressUpdate(*values)
    // publishProgress is always called with exactly one value, so only the first is read.
    listener.onProgressUpdate(values[0]!!)
  }

  override fun onPostExecute(result: String) {
    super.onPostExecute(result)
    Log.d(TAG, "Download completed!!!!!!")
    listener.onPostExecute(result)
  }

  override fun onCancelled(result: String?) {
    super.onCancelled(result)
    Log.d(TAG, "Cancel download task")
    listener.onCancelled(result!!)
  }

  private fun getFileName(httpURLConnection: HttpURLConnection, link: String): String {
    var fileName = ""
    val contentDisposition: String? = httpURLConnection.getHeaderField("Content-Disposition")

    if (contentDisposition != null) {
      Log.d(TAG, "[File] Content-Disposition = $contentDisposition")
      // For the header attachment; filename="fw.bin" the index is 12, and the name becomes fw.bin.
      val index = contentDisposition.indexOf("filename=")

      if (index > 0) {
        // Takes the value after "filename=" up to the next ';', without surrounding quotes.
        // index > 0 means a header that begins with "filename=" yields no name.
        fileName = contentDisposition.substring(index + 9).substringBefore(';').trim().trim('"')
      }
    }
    else {
      val pattern: Pattern = Pattern.compile(FILE_NAME_PATTERN)
      val matcher: Matcher = pattern.matcher(link)

      if (matcher.find()) {
        val name = matcher.group(0)

        if (name != null) {
          fileName = name
        }
      }
    }

    return fileName
  }

  /**
   * Compares canonical paths, which resolve ".." and symbolic links. The added separator stops a
   * sibling folder such as Download2 from passing as inside Download.
   */
  private fun isInsideDirectory(file: File): Boolean {
    val basePath = directory.canonicalPath
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    return file.canonicalPath.startsWith(prefix)
  }

  /**
   * Removes an earlier file with the same name so the download starts from an empty file. Returns
   * false when there was no such file or the delete failed.
   */
  private fun deleteFile(file: File): Boolean {
    var isSuccessful = false

    if (file.exists()) {
      isSuccessful = file.delete()
    }

    return isSuccessful
  }
}
