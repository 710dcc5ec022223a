package com.garlenex.fourSecure.login

import android.graphics.Bitmap
import android.widget.ImageView

import com.garlenex.fourSecure.helpers.BitmapUtils

import kotlin.jvm.internal.Ref

/**
 * OnSavedListener that recycles the bitmaps once saved and refreshes the panel list
 */
internal class ScaledBitmapSavedListener
/**
 * Constructor
 *
 * @param scaledBitmap           scaled bitmap to recycle
 * @param imageView              image view of the panel
 * @param panelSelectionFragment [PanelSelectionFragment]
 * @param bitmapRef              reference to the original bitmap
 */
(private val scaledBitmap: Bitmap, private val imageView: ImageView, private val panelSelectionFragment: PanelSelectionFragment, private val bitmapRef: Ref.ObjectRef<Bitmap?>) : BitmapUtils.OnSavedListener {

    /**
     * onSuccess callback
     *
     * @param path String path of the saved file
     */
    override fun onSuccess(path: String) {
        // The original bitmap is recycled and its reference cleared; the !! throws if it is
        // already null, so this must run once per save.
        bitmapRef.element!!.recycle()
        bitmapRef.element = null
        scaledBitmap.recycle()
        // The adapter must already exist; the !! throws otherwise.
        panelSelectionFragment.mPanelsAdapter!!.notifyDataSetChanged()
    }
}
