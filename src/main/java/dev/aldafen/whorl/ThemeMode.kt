package dev.aldafen.whorl

/** What the user picked; [System] follows the device setting. */
enum class ThemeMode { System, Light, Dark }
