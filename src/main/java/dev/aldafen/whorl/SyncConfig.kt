package dev.aldafen.whorl

/** Where the sync server is, how to authenticate, and which vault to sync. */
data class SyncConfig(val url: String, val token: String, val vaultName: String)
