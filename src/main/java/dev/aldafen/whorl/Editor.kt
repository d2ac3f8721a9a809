/*
 * checkboxPrefix returns 4 for any of the three markers and 0 otherwise; isChecked accepts either
 * case of x.
 */
package dev.aldafen.whorl

fun isChecked(text: String): Boolean =
    text.startsWith("[x] ") || text.startsWith("[X] ")

fun checkboxPrefix(text: String): Int =
    if (text.startsWith("[ ] ") || text.startsWith("[x] ") ||
        text.startsWith("[X] ")) 4 else 0
