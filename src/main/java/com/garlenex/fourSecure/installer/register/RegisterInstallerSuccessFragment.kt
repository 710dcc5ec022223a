/*
 * The wizard's final screen. It hides the description when isShowDescription is false at view
 * creation, and its confirm button ends the current activity.
 */
package com.garlenex.fourSecure.installer.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class RegisterInstallerSuccessFragment : CommandFragment() {
    private lateinit var mConfirmButton: Button
    private lateinit var mDescriptionTextView: TextView

    /**
     * Read only in onCreateView, so it must be set before the view is created; changing it
     * afterwards has no effect.
     */
    var isShowDescription = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_new_installer_success, container, false)

        mDescriptionTextView = rootView.findViewById(R.id.description_text_view)
        mDescriptionTextView.visibility = if (isShowDescription) View.VISIBLE else View.GONE

        mConfirmButton = rootView.findViewById(R.id.confirm_button)
        mConfirmButton.setOnClickListener { finishCurrentActivity() }

        return rootView
    }
}
