/*
 * Holds writing statistics: word counts per day, overall totals, and note counts.
 */
package dev.aldafen.whorl

import java.time.LocalDate

class Stats(
  val wordsByDay: Map<LocalDate, Int>,
  val totalWords: Int,
  val daysWritten: Int,
  val current: Int,
  val longest: Int,
  val notes: Int,
  val noteWords: Int,
)
