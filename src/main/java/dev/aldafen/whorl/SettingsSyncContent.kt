/*
 * Renders the sync settings: three text fields for server address, token and vault name, then a
 * sync button, status lines and a server update button. Field text lives in local remembered
 * state, seeded from syncConfig. Every edit and both button taps pass all three current texts
 * through saveSync to onSyncConfig. The status strings and busy flags come from the caller and are
 * only read here, to choose labels, colours and whether a tap is attached.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sync section of the settings screen: server fields, sync button and server update.
// Every field edit is saved straight away through onSyncConfig.
@Composable
internal fun SettingsSyncContent(
    colors: WhorlColors,
    onSyncConfig: (String, String, String) -> Unit,
    syncStatus: String,
    syncing: Boolean,
    onSyncNow: () -> Unit,
    serverStatus: String,
    serverBusy: Boolean,
    serverTooOld: Boolean,
    syncConfig: SyncConfig,
    onUpdateServer: () -> Unit,
) {
    // remember has no keys, so these states take syncConfig's values only on first composition.
    // Later changes to syncConfig do not reset the fields while this stays composed.
    val urlState = remember { mutableStateOf(TextFieldValue(syncConfig.url)) }
    val tokenState = remember { mutableStateOf(TextFieldValue(syncConfig.token)) }
    val vaultState = remember { mutableStateOf(TextFieldValue(syncConfig.vaultName)) }

    // Each change handler stores its own state first and then saves, so saveSync sends the new
    // text along with the other two fields' current text.
    SyncField(
        colors,
        "Server",
        urlState.value,
        VisualTransformation.None,
        "https://whorl.example.com",
        { urlState.value = it; saveSync(onSyncConfig, urlState, tokenState, vaultState) }
    )
    Spacer(Modifier.height(10.dp))
    // The visual transformation only masks what is shown; the saved value is the raw token text.
    SyncField(
        colors,
        "Token",
        tokenState.value,
        PasswordVisualTransformation(),
        "Paste the token from your server",
        { tokenState.value = it; saveSync(onSyncConfig, urlState, tokenState, vaultState) }
    )
    Spacer(Modifier.height(10.dp))
    SyncField(
        colors,
        "Vault on server",
        vaultState.value,
        VisualTransformation.None,
        "Journal",
        { vaultState.value = it; saveSync(onSyncConfig, urlState, tokenState, vaultState) }
    )
    Text(syncStatus, Modifier.padding(top = 10.dp), fontSize = 13.sp, fontFamily = geist, color = colors.muted)

    Spacer(Modifier.height(10.dp))
    // While syncing is true the empty Modifier means no tap handler, so a second sync cannot be
    // started here until the caller clears the flag.
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(Metrics.corner))
            .border(1.dp, colors.line, RoundedCornerShape(Metrics.corner))
            .then(if (!syncing) Modifier.tappable {
                // Saving before onSyncNow makes the caller hold the latest field text before the
                // sync begins.
                saveSync(onSyncConfig, urlState, tokenState, vaultState)
                onSyncNow()
            } else Modifier),
        Alignment.Center
    ) {
        Text(
            if (syncing) "Syncing…" else "Sync now",
            fontSize = 14.sp,
            fontFamily = geist,
            color = if (syncing) colors.muted else colors.ink
        )
    }
    Text(
        "One server for every device, with a token for each one. Use https unless your server is on this device.",
        Modifier.padding(top = 10.dp), fontSize = 14.sp, fontFamily = geist, color = colors.muted, lineHeight = 21.sp
    )

    Spacer(Modifier.height(18.dp))
    SectionLabel(colors, "Server update", Modifier.padding(bottom = 6.dp))
    Text(serverStatus, fontSize = 13.sp, fontFamily = geist, color = colors.muted)
    Spacer(Modifier.height(10.dp))
    // This reads syncConfig, not the local field states, so the button turns on only once the
    // caller passes back a saved url and token that are not blank. A busy server or serverTooOld
    // also leaves it untappable and muted.
    val canUpdate = !serverBusy && !serverTooOld &&
        syncConfig.url.isNotBlank() && syncConfig.token.isNotBlank()
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(Metrics.corner))
            .border(1.dp, colors.line, RoundedCornerShape(Metrics.corner))
            .then(if (canUpdate) Modifier.tappable {
                saveSync(onSyncConfig, urlState, tokenState, vaultState)
                onUpdateServer()
            } else Modifier),
        Alignment.Center
    ) {
        Text(
            when {
                // The label depends on both flags. If serverBusy is true and serverStatus starts
                // with "Updating", it shows "Updating…". If serverBusy is true with any other
                // status, it shows "Checking…". If serverBusy is false, it shows "Update server",
                // even when canUpdate is false.
                serverBusy && serverStatus.startsWith("Updating") -> "Updating…"
                serverBusy -> "Checking…"
                else -> "Update server"
            },
            fontSize = 14.sp,
            fontFamily = geist,
            color = if (canUpdate) colors.ink else colors.muted
        )
    }
    Text(
        "The server updates itself to the newest release and is back in a moment. Any device can ask it.",
        Modifier.padding(top = 10.dp), fontSize = 14.sp, fontFamily = geist, color = colors.muted, lineHeight = 21.sp
    )
}

private fun saveSync(
    onSyncConfig: (String, String, String) -> Unit,
    urlState: MutableState<TextFieldValue>,
    tokenState: MutableState<TextFieldValue>,
    vaultState: MutableState<TextFieldValue>,
) {
    // Only the text of each TextFieldValue is passed on, and selection and composition are
    // dropped. The order is url, token, vault, matching how the caller's lambda receives them.
    onSyncConfig(urlState.value.text, tokenState.value.text, vaultState.value.text)
}
