package dev.aldafen.whorl

// What to do with one scanned object during a pull: apply the server's copy, leave an
// already-equal copy be, stop on a conflict or a protected conflict, or defer.
enum class PullAction { ApplyServer, AlreadyEqual, Conflict, ProtectedConflict, Defer }
