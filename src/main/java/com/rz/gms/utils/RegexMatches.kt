package com.rz.gms.utils

import java.util.regex.Pattern

object RegexMatches {
    /**
     * True when the whole input matches the regex.
     */
    fun matches(regex: String, input: String): Boolean {
        // The regex is compiled on every call; a match of only part of the input gives false.
        return Pattern.matches(regex, input)
    }
}
