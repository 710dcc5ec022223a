/*
 * Lists the two ways a camera can be anchored in the AR view, corner or horizontal plane. Each
 * maps to a fixed index plus the localized strings and drawable resources shown for it, all as
 * computed getters, so nothing is cached.
 */
package com.garlenex.fourSecure.models.ar

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import java.io.Serializable

enum class ARInstallationMethod : Serializable {
    Corner,
    HorizontalPlane;

    /**
     * The index is fixed per case rather than taken from ordinal, so reordering the constants
     * leaves it unchanged.
     */
    val index: Int
        get() = when (this) {
            Corner -> 0
            HorizontalPlane -> 1
        }

    /**
     * Strings are fetched through MyApplication.instance on every access, so that instance must be
     * set before these are read.
     */
    val nameString: String
        get() = when (this) {
            Corner -> MyApplication.instance.getString(R.string.v2_corner)
            HorizontalPlane -> MyApplication.instance.getString(R.string.v2_horizontal_plane)
        }

    val instructionString: String
        get() = when (this) {
            Corner -> MyApplication.instance.getString(R.string.v2_mg_corner_detect)
            HorizontalPlane -> MyApplication.instance.getString(R.string.v2_mg_plane_detect)
        }

    val imageResId: Int
        get() = when (this) {
            Corner -> R.drawable.ar_ic_cam_corner
            HorizontalPlane -> R.drawable.ar_ic_cam_plane
        }

    val highlightedImageResId: Int
        get() = when (this) {
            Corner -> R.drawable.ar_ic_cam_corner_pressed
            HorizontalPlane -> R.drawable.ar_ic_cam_plane_pressed
        }

    val instructionImageResId: Int
        get() = when (this) {
            Corner -> R.drawable.img_sample_for_corner
            HorizontalPlane -> R.drawable.img_sample_for_wall
        }

    val ARAnchorImageResId: Int
        get() = when (this) {
            Corner -> R.drawable.ar_anchor_corner
            HorizontalPlane -> R.drawable.ar_anchor_plane
        }

    companion object {
        /**
         * Holds both cases in declaration order.
         */
        val allCases: ArrayList<ARInstallationMethod> = arrayListOf(Corner, HorizontalPlane)
    }
}
