/*
 * Enumerates the four routes: Page, Search, Stats and Settings.
 */
package dev.aldafen.whorl

enum class Route { Page, Search, Stats, Settings }
