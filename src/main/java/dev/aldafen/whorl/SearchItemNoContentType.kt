package dev.aldafen.whorl

/** Default content type for a search item: none. */
private object SearchItemNoContentType : (Any?) -> Any? { override fun invoke(item: Any?) = null }
