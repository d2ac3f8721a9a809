package dev.aldafen.whorl

/** The server's reported version and update status. */
data class ServerInfo(
  val version: String,
  val updating: Boolean,
  val latest: String?,
  val error: String?,
)
