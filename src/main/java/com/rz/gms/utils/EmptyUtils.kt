/*
 * Null-or-empty test for text, treating null like an empty string.
 */
package com.rz.gms.utils

object EmptyUtils {
    fun isEmpty(text: CharSequence?): Boolean {
        return text == null || text.isEmpty()
    }
}
