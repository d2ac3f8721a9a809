/*
 * Holds a release's version, file and SHA-256 digest, with value equality.
 */
package dev.aldafen.whorl

data class Release(val version: String, val file: String, val sha256: String)
