/*
 * A no-argument callback that hands its captured editor state to unlocked.
 */
package dev.aldafen.whorl

/** Runs `unlocked` for the captured editor state. */
internal class UnlockedAction(private val state: EditorState) : () -> Unit {
    override fun invoke() = unlocked(state)
}
