package dev.aldafen.whorl

/** A sync error carrying its message. */
private class SyncFailure(message: String) : Exception(message)
