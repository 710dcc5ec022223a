/*
 * Binds one AR installation method row, showing its name and an image that switches to a
 * highlighted version while the row is pressed. The views are looked up once per holder, and each
 * bind builds a fresh state drawable from the method's two image resource ids.
 */
package com.garlenex.fourSecure.views.viewholder

import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.ar.ARInstallationMethod

class ARInstallationMethodViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val installationMethodImageView: ImageView = view.findViewById(R.id.ar_installation_method_image_view)
    val nameTextView: TextView = view.findViewById(R.id.name_text_view)

    fun configureView(arInstallationMethod: ARInstallationMethod) {
        val drawable = StateListDrawable()

        val highlightedDrawable = ContextCompat.getDrawable(MyApplication.instance, arInstallationMethod.highlightedImageResId)
        val normalDrawable = ContextCompat.getDrawable(MyApplication.instance, arInstallationMethod.imageResId)

        // The pressed entry must be added before the empty state set, because a StateListDrawable
        // uses the first entry that matches and the empty set matches every state.
        drawable.addState(intArrayOf(android.R.attr.state_pressed), highlightedDrawable)
        drawable.addState(intArrayOf(), normalDrawable)

        installationMethodImageView.setImageDrawable(drawable)

        nameTextView.text = arInstallationMethod.nameString
    }
}
