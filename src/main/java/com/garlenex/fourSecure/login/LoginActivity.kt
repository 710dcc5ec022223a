/*
 * Runs the login screen as a single-fragment activity around LoginFragment. onCreate first
 * finishes a duplicate instance opened from the launcher, then opens GCM when the flavor has no
 * FCM support, copies the bundled config.json into internal storage and, for the _GX app type with
 * BRPD support, starts the background and Bluetooth LE services. Activity results for the overlay
 * and storage permission codes go to the fragment held in mFragmnet, which createFragment must
 * have assigned first.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BackgroundService
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.gcm.GcmMain
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class LoginActivity : SingleFragmentActivity() {
    /**
     * Assigned only in createFragment; being lateinit, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFragmnet : LoginFragment
    companion object {
        fun newIntent(packageContext: Context) : Intent {
            val intent: Intent = Intent(packageContext, LoginActivity::class.java)
            // With NEW_TASK plus CLEAR_TASK, any existing task for this activity is cleared, so
            // login becomes the root of a fresh back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return intent
        }
    }

    override fun createFragment(): Fragment {
        mFragmnet  = (LoginFragment.newInstance())
        return mFragmnet
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckIdle = false
        hideToolbar(true)

        // Launched again from the launcher while a task already exists: drop this instance
        var isMainTask = false
        val self = this
        // A root instance is never treated as a duplicate, so isMainTask stays false for it.
        if (!self.isTaskRoot) {
            val launchIntent: Intent = intent;
            val isMainAction: Boolean = ((launchIntent.action != null) && (self.intent.action.equals(Intent.ACTION_MAIN)))
            val categoryLauncherCheck: Boolean = launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
            // Both checks must pass: a non-root instance started by an in-app intent without
            // ACTION_MAIN keeps running.
            if (isMainAction==true && categoryLauncherCheck==true) {
                isMainTask = true;
            }
        }

        if ( isMainTask==true) {
            // Returning here skips the GCM, config copy and service start-up for the dropped
            // instance.
            finish();
            return;
        }

        val flavorFactory = FlavorFactory.getFlavorInstance()
        // The state returned by openGCM is only logged, not acted on.
        if (flavorFactory.isSupportFCM() == false) {
            var gcmState = GcmMain.getInstance().openGCM(this)
            LogUtils.d("climax.4secure", "[LoginActivity] GCM onCreate, state=" + gcmState.toString())
        }

        // Runs on every non-duplicate create, so files/config.json is rewritten from the asset
        // each time.
        copyConfigToFileDir();

        if (AppType.current == AppType._GX) {
            if (flavorFactory.isSupportBRPD()) {
                //BRPD start background service
                startService(Intent(this, BackgroundService::class.java))

                //BRPD check Bluetooth LE start
                if (BluetoothLeService.isReady() == false) {
                    val newBLEIntent = Intent().setClass(this, BluetoothLeService::class.java);
                    startService(newBLEIntent);
                }
                //BRPD check Bluetooth LE end
            }
        }
    }

    /**
     * An IOException while opening or copying is logged and swallowed, so onCreate carries on; the
     * finally block closes whichever streams were opened.
     */
    private fun copyConfigToFileDir() {
        val assetManager = getAssets();
        var inputStream: InputStream? = null;
        var outputStream: OutputStream? = null;
        try {
            inputStream = assetManager.open("config.json");
            val filesDir = applicationContext.filesDir
            val outFilePath = filesDir.absolutePath
            val configFile = File(outFilePath, "config.json");
            outputStream = FileOutputStream(configFile);
            copyFile(inputStream, outputStream);
            //Close Stream
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (e: IOException) {
            Helper.logExecptionStackTrace(e);
        } finally {
            try { inputStream?.close() } catch (e: IOException) { Helper.logExecptionStackTrace(e) }
            try { outputStream?.close() } catch (e: IOException) { Helper.logExecptionStackTrace(e) }
        }
    }

    @Throws(IOException::class)
    private fun copyFile(inputStream: InputStream, outputStream: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        // Writes only the bytes read, so a 2500-byte asset goes out as 1024, 1024 and 452 bytes.
        while ((inputStream.read(buffer).also { read = it }) != -1) {
            outputStream.write(buffer, 0, read)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The overlay and storage codes go straight to the login fragment; all others take the
        // default path.
        if (requestCode == Constants.PERMISSION_REQUEST_ACTION_MANAGE_OVERLAY || requestCode == Constants.PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE) {
            // Relies on mFragmnet having been set by createFragment.
            mFragmnet.onActivityResult(requestCode, resultCode, data)
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
