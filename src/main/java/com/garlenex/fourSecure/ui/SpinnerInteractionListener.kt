package com.garlenex.fourSecure.ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView

/**
 * Set as both the touch listener and the item-selected listener of a Spinner: onItemSelected(parent,
 * view, position) runs only for a selection that follows a user touch, not for the selections the
 * code makes (setSelection, adapter changes).
 */
abstract class SpinnerInteractionListener : AdapterView.OnItemSelectedListener, View.OnTouchListener {

    private var mUserTouched = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        mUserTouched = true
        return false
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (mUserTouched) {
            mUserTouched = false
            onItemSelected(parent, view, position)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    abstract fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int)
}
