package com.garlenex.fourSecure

import com.garlenex.fourSecure.homeTab.HomeFragment

/** The home (security) tab of Secom4SecureMainFragment: the Z1 home tab, HomeFragment. */
class SecomZ1HomeFragment : HomeFragment() {
    companion object {
        fun newInstance(): SecomZ1HomeFragment {
            return SecomZ1HomeFragment()
        }
    }
}
