package com.garlenex.fourSecure.ui

import androidx.fragment.app.Fragment

/**
 * A page of the watch's MainActivity pager. MainActivity calls onPanelChanged on every page once
 * the current panel has been accessed (its token is in ServerApiNetworkManager).
 */
abstract class BasePagerFragment : Fragment() {
    abstract fun onPanelChanged()
}
