package dev.aldafen.whorl

/** A vault error carrying a message. */
class VaultProblem(message: String) : Exception(message)
