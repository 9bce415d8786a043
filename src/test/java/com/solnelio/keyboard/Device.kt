package com.solnelio.keyboard

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.DailyApp
import stubs.VerseService

/** Plays the device for the tests and the example: the app's settings, a field typed into, the service. */
class Device(refuses: Boolean = false, change: (org.json.JSONObject) -> Unit = {}) {
  val context: Context = RuntimeEnvironment.getApplication()
  val service: LinkService
  private val node = AccessibilityNodeInfo.obtain()

  /** What the field holds. */
  var field = ""

  init {
    System.setProperty("verses.service", VerseService.address)
    DailyApp.write(context, change)
    service = Robolectric.setupService(LinkService::class.java)
    shadowOf(node).setOnPerformActionListener { action, args ->
      if (action == AccessibilityNodeInfo.ACTION_SET_TEXT && !refuses)
        field = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
      !refuses
    }
  }

  /** Types `text` into the field, as its change reaches the service, and waits for the panel. */
  fun type(text: String, wait: Boolean = true) {
    field = text
    node.text = text
    val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
    shadowOf(event).setSourceNode(node)
    service.onAccessibilityEvent(event)
    if (wait) settle()
  }

  /** The panel on screen, if any: the window added last. */
  val panel: ScripturePanel?
    get() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
      .views.lastOrNull()?.let { (it as ViewGroup).getChildAt(0) as ScripturePanel }

  /** The panel's rows, each as its lines joined by " | ". */
  fun rows(): List<String> = list.map { texts(it).joinToString(" | ") }

  /** Taps the row whose first line is `title`, and waits for what it starts. */
  fun tap(title: String) {
    list.first { texts(it).firstOrNull() == title }.performClick()
    settle()
  }

  val clipboard: String?
    get() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

  /** Runs the main thread until the panel's work has come back: rows with no dots, or the field changed. */
  fun settle() {
    val before = field
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      if (panel == null || field != before || (list.isNotEmpty() && list.none { it is LoadingDots })) return
      Thread.sleep(10)
    }
  }

  private val list: List<View>
    get() {
      val rows = ((panel ?: return emptyList()).getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup
      return List(rows.childCount) { rows.getChildAt(it) }
    }

  private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }
}

/** John 3:16 as the sample's Prefs compose it. */
const val JOHN_3_16 = "“For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him " +
  "should not perish, but have everlasting life.”\nJohn 3:16 KJV"
