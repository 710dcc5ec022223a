/*
 * Keeps one shared VolleyClient for the app.
 */
package com.garlenex.fourSecure.command

import android.content.Context

class VolleySingleton private constructor(context: Context) : VolleyClient(context) {

    companion object {
        private var mInstance: VolleySingleton? = null
        /**
         * Synchronized so that concurrent first calls build only one instance. Later calls ignore
         * their context and return the instance that is already stored.
         */
        @Synchronized
        fun getInstance(context: Context): VolleySingleton{
            if(mInstance == null){
                mInstance = VolleySingleton(context)
            }
            return mInstance ?: throw NullPointerException("null cannot be cast to non-null type com.garlenex.fourSecure.command.VolleySingleton")
        }
    }

}
