package com.solnelio.keyboard

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Bundle
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

/**
 * What Android starts: watches fields for the smart-link trigger, opens the panel on what follows it,
 * and puts the chosen text in place of the link.
 */
class LinkService : AccessibilityService() {

  private val panel by lazy {
    OverlayPanel(this, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, drivesQuery = true) { put(it) }
  }

  // The field being typed in, and its text before the link.
  private var field: AccessibilityNodeInfo? = null
  private var before = ""

  override fun onAccessibilityEvent(event: AccessibilityEvent) {
    if (event.eventType != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) return
    val node = event.source
    val text = (node?.text ?: event.text.joinToString("")).toString()
    val trigger = Bridge.of(this).prefs.trigger
    val at = text.lastIndexOf(trigger)
    if (at < 0) return panel.hide()
    field = node
    before = text.substring(0, at)
    val query = text.substring(at + trigger.length)
    val keyboard = windows.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
    val aboveY = keyboard?.let { Rect().apply(it::getBoundsInScreen).height() }
    panel.show(aboveY = aboveY) { it.ask(query) }
  }

  /** Replaces the link with `text`; false when the field doesn't take it. */
  private fun put(text: String): Boolean {
    val args = Bundle().apply {
      putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, before + text)
    }
    return field?.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args) ?: false
  }

  override fun onInterrupt() = panel.hide()

  override fun onDestroy() {
    panel.hide()
    super.onDestroy()
  }
}
