/*
 * Application subclass that prepares process-wide state at startup. It does nothing in
 * LeakCanary's analyzer process; otherwise it loads native libraries, installs the leak watcher,
 * publishes the singleton, encrypts selected string preferences once each, starts native
 * networking on API 21+, and chooses between local and remote strings. That choice is stored in
 * LocalizationManager.resourceType, and getApplicationContext and getResources read it on every
 * call, so they follow whatever onCreate last set.
 */
package com.garlenex.fourSecure

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import androidx.multidex.MultiDexApplication
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.garlenex.fourSecure.services.localization.LocalizationManager
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher
import dev.b3nedikt.restring.Restring
import tw.com.climax.icemedia2.network

class MyApplication: MultiDexApplication() {

    private val TAG = MyApplication::class.java.simpleName
    /**
     * Stays null until LeakCanary.install runs, and stays null in the analyzer process because
     * onCreate returns before that.
     */
    private var mRefWatcher: RefWatcher? = null

    companion object {

        /**
         * Assigned in onCreate after the analyzer-process check, so reading it earlier or in that
         * process throws, as lateinit requires.
         */
        lateinit var instance: MyApplication
            private set

        /**
         * Returns the watcher held by the application object, which is null before installation.
         */
        fun getRefWatcher(context: Context): RefWatcher? {
            val application = context.applicationContext as MyApplication
            return application.mRefWatcher
        }
    }

    override fun onCreate() {
        super.onCreate()

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }

        // load native libraries
        try {
            // All six loads share one try, so the first failure skips every library after it in
            // this list.
            System.loadLibrary("netsdk")
            System.loadLibrary("configsdk")
            System.loadLibrary("jninetsdk")
            System.loadLibrary("gnustl_shared")
            System.loadLibrary("LechangeSDK")
            System.loadLibrary("SmartConfig")
        } catch (e: Exception) {
            System.err.println("loadLibrary Exception" + e)
        } catch (e: Error) {
            System.err.println("loadLibrary Exception" + e)
        }

        mRefWatcher = LeakCanary.install(this)
        MyApplication.instance = this

        // Runs on every launch; the per-key "_isEncrypted" flag keeps already converted values
        // from being encrypted twice.
        transitionSharedPreferencesWithAES()

        // load native libraries

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                System.loadLibrary("network_jni")

                // Reached only when the library loaded; a load failure ends the process instead.
                network.p2p_init_globals()

            } catch (e: UnsatisfiedLinkError) {
                System.err.println("Native code library [libnetwork_jni.so] failed to load.\n" + e)
                System.exit(1)
            }

        }


        LocalizationManager.initRestring(this)
        val sharedPreferencesHelper = SharedPreferencesHelper(this)
        val currentTranslVer = sharedPreferencesHelper.getTranslVer()
        val buildTimestamp = BuildConfig.buildTimestamp.toInt()
        LogUtils.d(TAG, "🌏 currentTranslVer: ${currentTranslVer}")
        LogUtils.d(TAG, "🌏 buildTimestamp: ${buildTimestamp}")
        // Equal values count as local. For example, stored 100 and build 120 stores 120 and picks
        // Local; stored 150 keeps Remote.
        if (buildTimestamp >= currentTranslVer) {
            LogUtils.d(TAG, "🌏 Update translationVersion to ${buildTimestamp}")
            LogUtils.d(TAG, "🌏 Change LocalizationManager.resourceType to Local")
            sharedPreferencesHelper.putTranslVer(buildTimestamp)
            LocalizationManager.resourceType = LocalizationManager.ResourceType.Local
        } else {
            LogUtils.d(TAG, "🌏 Change LocalizationManager.resourceType to Remote")
            LocalizationManager.resourceType = LocalizationManager.ResourceType.Remote
        }
    }

    override fun getApplicationContext(): Context {
        val baseContext = super.getApplicationContext()
        val resourceType = LocalizationManager.resourceType
        // Local hands back the unwrapped context; Remote wraps it so Restring supplies the
        // strings.
        return when(resourceType) {
            LocalizationManager.ResourceType.Local -> {
                baseContext
            }
            LocalizationManager.ResourceType.Remote -> {
                Restring.wrapContext(baseContext)
            }
        }
    }

    override fun getResources(): Resources {
        val resourceType = LocalizationManager.resourceType
        return when(resourceType) {
            LocalizationManager.ResourceType.Local -> {
                super.getResources()
            }
            LocalizationManager.ResourceType.Remote -> {
                // Wraps baseContext directly rather than going through the overridden
                // getApplicationContext.
                Restring.wrapContext(baseContext).resources
            }
        }
    }

    fun transitionSharedPreferencesWithAES(): Boolean {
        val sharedPreferences: SharedPreferences = this@MyApplication.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

        // The flag entries are part of this map too, but match rejects them.
        for ((key, value) in sharedPreferences.all) {
            val isEncryptedKey = "${key}_isEncrypted"
            val isEncrypted = sharedPreferences.getBoolean(isEncryptedKey, false)
            LogUtils.d(TAG, "${key}")
            // should encrypt
            if (match(key, Constants.Secure.getAllSecureSharedPrefKeys()) && !isEncrypted && value is String) {
                LogUtils.d(TAG, "[Encrypt] ${key}")
                val encryptedValue = value.toString().encryptedWithAES128()
                LogUtils.d(TAG, "encryptedValue : ${encryptedValue}")
                // A null result from encryption skips the key, so it is tried again next launch.
                encryptedValue?.let {
                    if(sharedPreferences.edit().putString(key, it).commit()) {
                        // The flag is written only after the value commit succeeds, so a failed
                        // write leaves the entry eligible next time.
                        val success = sharedPreferences.edit().putBoolean(isEncryptedKey, true).commit()
                        LogUtils.d(TAG, "$isEncryptedKey is encrypted: $success")
                    }
                }
            }
        }

        // Returns true whatever happened to individual keys.
        return true
    }

    /**
     * Matches by substring: a key contains any listed entry, for example "a_pin_b" against "pin".
     * Flag keys never match.
     */
    fun match(itemKey: String, keys: Array<String>): Boolean {
        if (itemKey.contains("_isEncrypted")) return false
        val strings = keys
        for (string in strings) {
            if(itemKey.contains(string)) return true
        }
        return false
   }
}
