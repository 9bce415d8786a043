/*
 * Bundles options into one immutable value; as a data class it gets equality and copy(), so
 * changing one option yields a new instance.
 */
package com.solnelio.keyboard

/**
 * Twelve fields must be passed; the last eight have defaults.
 */
data class Prefs(
  val translation: String,
  val style: String,
  val referenceFirst: Boolean,
  val showVersion: Boolean,
  val quoteMarks: Boolean,
  val numberVerses: Boolean,
  val appendLink: Boolean,
  val showCompanion: Boolean,
  val showSteppers: Boolean,
  val showRecent: Boolean,
  val haptics: Boolean,
  val hand: String,
  val autoReturn: Boolean = true,
  val smartInsert: Boolean = false,
  val trigger: String = "//",
  val autoVerse: Boolean = true,
  val autoCommand: Boolean = true,
  val autoStrongs: Boolean = true,
  val strongsFields: Set<String> = setOf("meaning"),
  val readingPaste: String = "line"
)
