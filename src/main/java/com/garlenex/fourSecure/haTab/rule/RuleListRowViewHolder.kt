/*
 * Caches the four child views of one rule list row, looked up by id once when the holder is built,
 * so binding code can reuse them without calling findViewById again.
 */
package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R

class RuleListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    val mNameTextView: TextView = mRoot.findViewById(R.id.name_text_view)
    val mToggle: SwitchCompat = mRoot.findViewById(R.id.toggle)
    val mIcon: ImageView = mRoot.findViewById(R.id.icon_image_view)
    val mIconExtend: ImageView = mRoot.findViewById(R.id.more_marker)
}
