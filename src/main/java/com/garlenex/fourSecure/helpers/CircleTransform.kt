/*
 * Picasso transformation that crops the source to its centred square and paints it through a
 * clamped shader as an anti-aliased circle.
 */
package com.garlenex.fourSecure.helpers

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that crops the image to a centred square and draws it as a circle
 * (transparent outside).
 */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // Half the surplus on each axis: a 400x300 source gives size 300, x 50, y 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // Picasso expects the source recycled when a new bitmap is returned; createBitmap can
        // return the source itself, which is still needed.
        if (squared != source) {
            source.recycle()
        }

        val config = squared.config ?: Bitmap.Config.ARGB_8888
        val bitmap = Bitmap.createBitmap(size, size, config)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        squared.recycle()
        return bitmap
    }

    override fun key(): String = "circle"
}
