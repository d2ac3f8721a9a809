/*
 * Suspending callable that hands a server check to the sync controller.
 */
package dev.aldafen.whorl

class CheckServerTask(
    private val sync: SyncController,
) {
    suspend operator fun invoke() {
        sync.checkServer()
    }
}
