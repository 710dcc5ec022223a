/*
 * Orders strings alphabetically ignoring letter case, so "abc" equals "ABC".
 */
package com.garlenex.fourSecure.register

import java.util.Comparator

internal object CaseInsensitiveComparator : Comparator<String> {
    override fun compare(s1: String, s2: String): Int {
        return s1.compareTo(s2, ignoreCase = true)
    }
}
