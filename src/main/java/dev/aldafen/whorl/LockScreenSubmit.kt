/*
 * Checks a typed passphrase by trying to unlock the vault on the IO dispatcher, then
 * clears the busy flag, plays a haptic outcome and either unlocks or sets an error message.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The lock screen's passphrase submit routine, which checks the entered
// passphrase off the main thread and reports the outcome.

/**
 * Validate the typed [input] against the vault's lock; when correct, unlock
 * ([onUnlocked]) so the calendar renders. Wrong → error + haptic.
 */
private fun lockScreenSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    input: MutableState<TextFieldValue>,
    error: MutableState<String?>,
    haptics: Haptics,
    onUnlocked: () -> Unit,
    vault: Vault,
) {
    // Ignores repeat submits while a check is still running.
    if (busy.value) return
    val pass = input.value.text
    // An empty field does nothing and shows no error.
    if (pass.isEmpty()) return
    busy.value = true
    error.value = null
    // The field is cleared before the check starts; pass keeps the typed text.
    input.value = TextFieldValue("")
    scope.launch {
        // Unlocking only succeeds with the right passphrase; key derivation is slow and
        // blocking, so it runs on the IO dispatcher.
        val valid = withContext(Dispatchers.IO) { vault.unlock(pass) }
        busy.value = false
        haptics.outcome(valid)
        if (valid) onUnlocked() else error.value = "Wrong passphrase."
    }
}
