package dev.aldafen.whorl

/**
 * The vault path a [PageRef] resolves to, relative to the vault root.
 *
 * Daily pages are `<date>.whorl`; notes live under `Notes/`.
 */
fun vaultPathOf(ref: PageRef): String = when (ref) {
  is PageRef.Day -> "${ref.date}.whorl"
  is PageRef.Note -> "Notes/${ref.path}"
}
