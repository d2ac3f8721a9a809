package dev.aldafen.whorl

/** A removed block, with the parent and index it was removed from. */
data class Deleted(val block: Block, val parent: Block?, val index: Int)
