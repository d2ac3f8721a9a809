/*
 * A callback that takes a LocalDate and passes it to deleteDay after the captured vault, editor
 * state, home flag, haptics and context, in that order.
 */
package dev.aldafen.whorl

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** Deletes the entry for the given day from the captured vault. */
internal class DeleteDayAction(
    private val vault: Vault,
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val haptics: Haptics,
    private val context: Context,
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) = deleteDay(vault, state, atHome, haptics, context, date)
}
