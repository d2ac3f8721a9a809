/*
 * Shows the vault's unlock screen: a passphrase field and a button that run the vault's unlock off
 * the main thread, then either hand control to the caller or show an error. Passphrase, error text
 * and an in-flight flag live in remembered state. The local submit function reads and updates that
 * state from a coroutine on the composition's scope. When the vault reports a damaged lock file,
 * the field and button are replaced by an explanation, so no unlock can start. Focus is requested
 * once, on first composition, so typing goes straight to the field.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The onUnlocked callback runs only when unlock succeeds. A wrong passphrase keeps the user on
 * this screen with an error message.
 */
@Composable
fun LockScreen(
    colors: WhorlColors,
    vault: Vault,
    onUnlocked: () -> Unit,
) {
    var passphrase by remember { mutableStateOf(TextFieldValue("")) }
    var error by remember { mutableStateOf<String?>(null) }
    // True while an unlock call is running. It makes submit return early, removes the button's tap
    // handler and changes the button label.
    var opening by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHaptics.current
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, so it runs once per entry into composition. runCatching absorbs the exception
    // requestFocus throws when the requester is not attached to a node. That happens when
    // lockDamaged is true, because the field carrying the requester is then never composed.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }

    // Both the keyboard Done action and the button call this. The opening check stops a second tap
    // or Done press during a running unlock from starting another one.
    fun submit() {
        // error is cleared before the call, so a message from an earlier attempt never sits beside
        // a new one.
        if (opening) return
        error = null
        opening = true
        scope.launch {
            // unlock runs on the IO dispatcher. The when branches run after withContext returns,
            // back on the scope's own context, where they write the screen's state.
            if (withContext(Dispatchers.IO) { vault.unlock(passphrase.text) }) onUnlocked()
            else {
                // The field is emptied after a wrong passphrase, so the next attempt starts
                // blank and the placeholder shows again.
                passphrase = TextFieldValue("")
                error = "That passphrase didn't open this vault."
                haptics.play(Haptic.Wrong)
            }
            // opening is reset after every completed attempt, including a successful one, which
            // re-enables the button.
            opening = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.page)
            .statusBarsPadding()
            .imePadding()
            .padding(horizontal = Metrics.gutter),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DotField(
            colors = colors,
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp),
        )

        Spacer(Modifier.height(16.dp))
        Text(
            "Whorl",
            color = colors.ink,
            fontFamily = geistPixel,
            fontSize = 40.sp,
        )
        Spacer(Modifier.height(10.dp))
        SectionLabel(colors, "Encrypted vault")
        Spacer(Modifier.height(10.dp))

        // A damaged lock file replaces the field, button and error area with this text, leaving no
        // way to submit from this screen.
        if (vault.lockDamaged) {
            Text(
                "This vault’s lock file can’t be read, so its pages stay encrypted.",
                color = colors.muted,
                fontFamily = geist,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        } else {
            val fieldShape = RoundedCornerShape(Metrics.corner)
            BasicTextField(
                value = passphrase,
                onValueChange = {
                    passphrase = it
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 440.dp)
                    .clip(fieldShape)
                    .background(colors.surface)
                    .border(1.dp, colors.line, fieldShape)
                    .focusRequester(focusRequester)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                textStyle = TextStyle(
                    color = colors.ink,
                    fontFamily = geistMono,
                    fontSize = 15.sp,
                ),
                cursorBrush = SolidColor(colors.ink),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                singleLine = true,
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn only while the text is empty. Inner is composed
                        // after it in the same Box, so the cursor and text sit on top.
                        if (passphrase.text.isEmpty()) {
                            Text(
                                "Passphrase",
                                color = colors.muted,
                                fontFamily = geist,
                                fontSize = 15.sp,
                                maxLines = 1,
                            )
                        }
                        inner()
                    }
                },
            )

            Spacer(Modifier.height(10.dp))
            val buttonShape = RoundedCornerShape(Metrics.corner)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 440.dp)
                    .height(44.dp)
                    .clip(buttonShape)
                    .background(colors.ink)
                    .then(if (opening) Modifier else Modifier.tappable { submit() }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (opening) "Opening…" else "Unlock",
                    color = if (opening) colors.page.copy(alpha = 0.6f) else colors.page,
                    fontFamily = geist,
                    fontSize = 14.sp,
                )
            }

            // The message shows below the button until the next submit clears it.
            error?.let {
                Text(
                    it,
                    color = colors.soft,
                    fontFamily = geist,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }

            Text(
                "Encryption can be turned on or off in the desktop app.",
                color = colors.muted,
                fontFamily = geist,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 16.dp),
            )
        }
    }
}
