package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.AppType

/**
 * Caches the row's child views once. Favorite visibility is fixed here by app type, not per bind.
 */
class SceneListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    var mNameTextView: TextView
    var mIcon: ImageView
    var mApplyButton: ImageView
    var mFavoriteIcon: CheckBox
    var mIconExtend: ImageView
    var mSpaceHolder: View
    
    init {
        mNameTextView = mRoot.findViewById(R.id.name_text_view)
        mApplyButton = mRoot.findViewById(R.id.toggle)
        mFavoriteIcon = mRoot.findViewById(R.id.favorite_checkbox)
        mIcon = mRoot.findViewById(R.id.icon_image_view)
        mIconExtend = mRoot.findViewById(R.id.more_marker)
        mSpaceHolder = mRoot.findViewById(R.id.spaceholder)
        // Exactly one of the favorite checkbox and the spaceholder is visible, so the spaceholder
        // takes the checkbox's place.
        setHasFavorite(AppType.current== AppType._4Control)
    }
    
    /**
     * Set the favorite icon and spaceholder to be visible or invisible.
     * If it has a favorite icon then the favorite icon will show and hide the spaceholder.
     *
     * @param hasFavorite Boolean - True if has, False if no
     */
    private fun setHasFavorite(hasFavorite: Boolean) {
        if (!hasFavorite) {
            mFavoriteIcon.visibility = View.GONE
            mSpaceHolder.visibility = View.VISIBLE
        } else {
            mFavoriteIcon.visibility = View.VISIBLE
            mSpaceHolder.visibility = View.GONE
        }
    }
}
