package dev.aldafen.whorl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Draws one search hit as a result row. */
private fun searchItemContent(
  items: List<Hit>,
  colors: WhorlColors,
  onOpenPage: (PageRef) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i -> ResultRow(colors, items[i], onOpenPage) }
