/*
 * Turns a per-hit key function into a lookup by list index.
 */
package dev.aldafen.whorl

private class SearchItemKey(
  private val key: (Hit) -> Any,
  private val items: List<Hit>,
) : (Int) -> Any {
  override fun invoke(i: Int) = key(items[i])
}
