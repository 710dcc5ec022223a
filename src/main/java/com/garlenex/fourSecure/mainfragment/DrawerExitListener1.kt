/*
 * On click, asks the user to confirm exiting: installer sessions get the installer exit dialog,
 * and all others get the standard dialog with a callback that may mark events read.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

class DrawerExitListener1(private val mainFragment: MainFragment) : View.OnClickListener {

    override fun onClick(v : View) {
        if ( mainFragment.isInstaller ) {
            UIHelper.showInstallerConfirmExitDialog(mainFragment.activity as SingleFragmentActivity)
        }
        else {
            UIHelper.showConfirmExitDialog(mainFragment.activity as SingleFragmentActivity) {
                // Marks events read only when the current tab is the event tab; if the event tab
                // is not in mTabList, indexOf gives -1.
                if ( mainFragment.mCurrentTabPosition == mainFragment.mTabList.indexOf(mainFragment.mTabEvent) )
                    mainFragment.doEventReadAll()

            }
        }
    }
}
