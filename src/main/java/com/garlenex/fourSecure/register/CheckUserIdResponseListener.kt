/*
 * Moves the registration form from its first page to its second once the server accepts the chosen
 * user ID. On success it stores the typed user name in the fragment's mRegisterUser, slides page
 * one out and page two in, updates the step indicator and records the new page in mPagePosition. A
 * failed check leaves the form unchanged.
 */
package com.garlenex.fourSecure.register

import android.view.View
import android.view.animation.AnimationUtils
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import org.json.JSONObject

internal class CheckUserIdResponseListener(private val fragment: RegisterUserFragment2, private val showProgressDialog: Boolean, commandFragment: CommandFragment, showErrorToast: Boolean) : VolleyResponseListener(commandFragment, showErrorToast) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            // if server succeed
            // go to next page
            LogUtils.d("climax.4secure", "[Register] Check User ID succeeded")
            // The name is copied into mRegisterUser only after the server accepted it.
            // mRegisterUser must already be set, or the !! throws.
            fragment.mRegisterUser!!.mUserID = fragment.mUsernameEditText.text.toString()

            // load the page transition animations
            val outtoLeft = AnimationUtils.loadAnimation(fragment.context, R.anim.exit_to_left)
            val inFromRight = AnimationUtils.loadAnimation(fragment.context, R.anim.enter_from_right)

            fragment.mPageOneBlock.startAnimation(outtoLeft)
            fragment.mPageTwoBlock.startAnimation(inFromRight)

            // Hide page one and show page two.
            fragment.mPageOneBlock.visibility = View.GONE
            fragment.mPageTwoBlock.visibility = View.VISIBLE
            fragment.mStepdot3.setImageResource(R.drawable.icon_step_1)

            fragment.mPagePosition = fragment.TAG_PAGETWO
        }
    }
}
