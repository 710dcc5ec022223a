/*
 * Pairs an integer area value with a TextView in one mutable data class.
 */
package com.garlenex.fourSecure

import android.widget.TextView

data class AreaTextview(var mArea: Int, var mTextview: TextView)
