/*
 * Runs a server update through sync, then passes its result to haptics for feedback.
 */
package dev.aldafen.whorl

class UpdateServerTask(
    private val haptics: Haptics,
    private val sync: SyncController,
) {
    suspend operator fun invoke() {
        haptics.outcome(sync.updateServer())
    }
}
