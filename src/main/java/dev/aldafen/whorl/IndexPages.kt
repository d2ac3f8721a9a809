package dev.aldafen.whorl

import kotlinx.coroutines.CoroutineScope

/** Suspend block that reads the vault's page index. */
internal fun indexPages(vault: Vault): suspend CoroutineScope.() -> List<PageText> = { vault.index() }
