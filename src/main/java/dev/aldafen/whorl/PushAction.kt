package dev.aldafen.whorl

// What to do with one path during a push: write its bytes, delete it, or leave it.
enum class PushAction { Put, Delete, None }
