package com.garlenex.fourSecure.widgets

import android.os.SystemClock
import java.math.BigInteger

object UUID {
  // Uptime in milliseconds, truncated to its low 32 bits
  fun timestamp(): Int {
    val bytes = BigInteger.valueOf(SystemClock.uptimeMillis())
    // The value wraps: after about 24.8 days of uptime (2^31 ms) it turns negative.
    return bytes.toInt()
  }
}
