/*
 * Sets a panel icon view from a stored JPEG named after the current user and MAC IDs if that file
 * exists, and otherwise from the fragment's default icon resource.
 */
package com.garlenex.fourSecure.mainfragment

import android.widget.ImageView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.login.PanelSelectionFragment
import java.io.File

internal class PanelIconLoader(private val panelIconImageView : ImageView,private val mainFragment : MainFragment) : Runnable {

    override fun run() {
        // For example, user "u1" and MAC "m2" give u1_m2.jpg.
        val fileName = String.format("%s_%s.jpg", GlobalInfo.sUserID, GlobalInfo.sMacID)
        val filePath = File(PanelSelectionFragment.FILE_PATH, fileName)
        if (filePath.exists()) {
            mainFragment.getPanelIconFromStorage(filePath, panelIconImageView)
        } else {
            panelIconImageView.setImageResource(mainFragment.getDefaultPanelIconResId())
        }
    }

}
