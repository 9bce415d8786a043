package com.solnelio.keyboard

/** The translation: its label as shown, the verse service's slug for it, and what it covers. */
data class Version(val label: String, val bolls: String, val covers: String)
