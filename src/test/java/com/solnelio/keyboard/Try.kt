package com.solnelio.keyboard

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example, not a test (surefire runs it only when named):
 * mvn -q test -Dtest=Try -Dtyped='//John 3:16' -Dpick=1 [-Drefuse=true]
 * Writes the app's settings, starts the verse stand-in and LinkService, types into a field,
 * prints the panel's rows, taps row `pick` and prints what the field holds.
 */
@RunWith(RobolectricTestRunner::class)
class Try {
  @Test
  fun run() {
    val device = Device(refuses = System.getProperty("refuse") == "true")
    device.type(System.getProperty("typed") ?: "//John 3:16")
    val rows = device.rows()
    if (device.panel == null) return println("No panel: the text holds no trigger.")
    rows.forEachIndexed { i, row -> println("${i + 1}. $row") }
    val pick = System.getProperty("pick")?.toIntOrNull() ?: return
    device.tap(rows[pick - 1].substringBefore(" | "))
    println("Field: ${device.field}")
    if (device.clipboard != null) println("Clipboard: ${device.clipboard}\nPanel: ${device.rows().joinToString("\n")}")
  }
}
