package dev.aldafen.whorl

/** A sync error carrying its message. */
internal class SyncFailure(message: String) : Exception(message)
