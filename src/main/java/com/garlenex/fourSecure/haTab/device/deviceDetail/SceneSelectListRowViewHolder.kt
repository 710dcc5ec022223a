/*
 * Holds the root, name label and radio button of a scene row, found once at creation so
 * SceneSelectListAdapterDelegate can bind them without further lookups.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R

class SceneSelectListRowViewHolder(root : View) : RecyclerView.ViewHolder(root) {
    var mRoot : View
    var mNameTextView : TextView
    var mRadioButton : RadioButton

    init
    {
        mRoot = root
        mNameTextView = mRoot.findViewById(R.id.description_text_view)
        mRadioButton = mRoot.findViewById(R.id.radio_button)
    }
}
