/*
 * Holds the running Application object in a static field, so code without a Context can reach it
 * once onCreate has run.
 */
package com.garlenex.fourSecure

import android.app.Application

class WearApplication : Application() {

    private val TAG = WearApplication::class.java.simpleName

    companion object {
        lateinit var instance: WearApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

}
