/*
 * Binds one AR device row: Picasso loads the device's image URL asynchronously into the image
 * view, and the device name goes into the text view. Both views are looked up once when the holder
 * is created and are reused on every later bind.
 */
package com.garlenex.fourSecure.views.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.squareup.picasso.Picasso

class ARDeviceViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val deviceImageView: ImageView = view.findViewById(R.id.device_image_view)
    val nameTextView: TextView = view.findViewById(R.id.name_text_view)

    fun configureView(arDeviceData: ARDeviceData, context: Context) {
        Picasso.with(context).load(arDeviceData.imageUrl)
                .into(deviceImageView)

        nameTextView.text = arDeviceData.name
    }
}
