package com.garlenex.fourSecure.login

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

/**
 * Error listener for getting the panel list
 */
class PanelsErrorListener
/**
 * Constructor
 *
 * @param panelSelectionFragment [PanelSelectionFragment]
 * @param command                The command
 * @param commandFragment        [CommandFragment]
 * @param tag                    tag passed to [VolleyErrorListener]
 */
(private val panelSelectionFragment: PanelSelectionFragment,
 private val showProgressDialog: Boolean,
 private val command: String,
 commandFragment: CommandFragment?,
 showProgressDialog1: Boolean,
 tag: String) : VolleyErrorListener(commandFragment, showProgressDialog1, tag) {

    // Empty: this listener adds no handling of its own beyond the base VolleyErrorListener;
    // command and showProgressDialog are only stored.
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
}
