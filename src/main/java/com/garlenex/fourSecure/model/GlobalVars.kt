/*
 * Keeps app-wide state in one object: the build's CustomType, the panel list and a LiveData of the
 * chosen panel, which clearData resets together.
 */
package com.garlenex.fourSecure.model

import android.util.Log

import androidx.lifecycle.MutableLiveData

object GlobalVars {
    private val TAG = this::class.java.simpleName

    /**
     * No branch of CustomType.from matches this string, so this is Default.
     */
    val customType: CustomType = CustomType.from ("sep")

    /**
     * The setter copies into the same ArrayList instead of replacing it, so a reference taken
     * earlier sees the new contents.
     */
    var panelList = arrayListOf<PanelData>()
        get() = field
        set(value) {
            field.clear()
            field.addAll(value)
        }
    val currentPanelLiveData = MutableLiveData<PanelData?>(null)

    fun clearData() {
        panelList = arrayListOf()
        currentPanelLiveData.value = null

        Log.d(TAG, "clearData()")
    }
}
