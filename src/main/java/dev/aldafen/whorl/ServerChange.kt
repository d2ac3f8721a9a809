package dev.aldafen.whorl

/** A path reported by the server, with its hash if any. */
data class ServerChange(val path: String, val hash: String?)
