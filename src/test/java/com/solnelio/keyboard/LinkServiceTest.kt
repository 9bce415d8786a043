/*
 * Drives LinkService as Android would, through Device, which sends text-changed events for a
 * shadow node and records ACTION_SET_TEXT into `field`. The cases cover text with no trigger, the
 * last trigger winning, a field that refuses the text, and the panel's height above a showing
 * keyboard.
 */
package com.solnelio.keyboard

import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityWindowInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The smart link, as Android drives the service: what opens the panel, and where the text goes. */
@RunWith(RobolectricTestRunner::class)
class LinkServiceTest {

  @Test
  fun textWithNoTriggerOpensNothing() {
    val device = Device()
    // lastIndexOf finds no trigger, so the service hides the panel and adds no window.
    device.type("see you at 3:16")
    assertNull(device.panel)
  }

  @Test
  fun theLinkIsTheLastTriggerToTheEnd() {
    val device = Device()
    // The last "//" starts the link, so "//Jude 24 or " is kept as `before`.
    device.type("//Jude 24 or //John 3:16")
    assertEquals(listOf("John 3:16"), device.rows())
    device.tap("John 3:16")
    assertEquals("//Jude 24 or $JOHN_3_16", device.field)

    // Once the prefs set ";;", a "//" earlier in the text no longer opens anything.
    val own = Device { it.getJSONObject("prefs").put("trigger", ";;") }
    own.type("https://x.example ;;Jude 24")
    assertEquals(listOf("Jude 1:24"), own.rows())
  }

  @Test
  fun aFieldThatRefusesLeavesTheTextOnTheClipboard() {
    val device = Device(refuses = true)
    device.type("//John 3:16")
    device.tap("John 3:16")
    // The refusing listener returns false and leaves `field` as typed.
    assertEquals("//John 3:16", device.field)
    assertEquals(JOHN_3_16, device.clipboard)
    assertEquals(listOf("Copied. Long-press where you're typing and choose Paste"), device.rows())
  }

  @Test
  fun aShowingKeyboardRaisesThePanelAboveIt() {
    val device = Device()
    val keyboard = AccessibilityWindowInfo.obtain()
    shadowOf(keyboard).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
    // The keyboard's bounds are 800 high (2200 − 1400), and that height is expected as the panel
    // window's y.
    shadowOf(keyboard).setBoundsInScreen(Rect(0, 1400, 1080, 2200))
    shadowOf(device.service).setWindows(listOf(keyboard))
    device.type("//John 3:16")
    assertEquals(800, ((device.panel!!.parent as View).layoutParams as WindowManager.LayoutParams).y)
  }
}
