package com.garlenex.fourSecure.homeTab

/** The mode-change screen of the MyZeno flavor (FlavorMyZenoFlavor.getModeChangeFragment). */
class ElkronModeChangeFragment : ModeChangeFragment() {

    companion object {
        fun newInstance(): ElkronModeChangeFragment = ElkronModeChangeFragment()
    }
}
