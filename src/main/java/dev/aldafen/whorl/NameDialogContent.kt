/*
 * Wraps a text field's inner content in a box that stacks a muted placeholder under it whenever
 * the shared name state holds no text. Both children align to the top start, so the cursor sits
 * where the placeholder begins.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp

/**
 * Decoration box for the folder-name text field in [NameDialog]: shows a
 * placeholder while the name is empty and draws the field on top of it.
 */
class NameDialogContent(private val colors: WhorlColors, private val name: MutableState<TextFieldValue>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // Reading name.value inside composition makes the placeholder appear or vanish as soon as
        // the text becomes empty or non-empty.
        Box(contentAlignment = Alignment.TopStart) {
            // Placeholder, shown in the muted color while nothing is typed
            if (name.value.text.isEmpty()) {
                Text(
                    "Folder name",
                    color = colors.muted,
                    fontSize = 15.sp,
                    fontFamily = geist,
                )
            }
            // The text field itself
            inner()
        }
    }
}
