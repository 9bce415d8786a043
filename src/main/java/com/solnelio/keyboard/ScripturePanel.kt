package com.solnelio.keyboard

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * The picker the host presents: rows for what's asked (commands, a reference, verses found by
 * their words), and on a tap the text they give, handed to the host to insert.
 */
class ScripturePanel(context: Context, private val host: Host) : LinearLayout(context) {

  /** Whoever presents the panel and puts its text where it belongs. */
  interface Host {
    val drivesQuery: Boolean
    val closeKind: String
    val offersBackspace: Boolean
    fun insert(text: String): Boolean
    fun close()
  }

  private val ui = Handler(Looper.getMainLooper())
  private val work = Executors.newSingleThreadExecutor()
  private val theme = Bridge.of(context).theme
  private val ink = theme?.text ?: 0xFF1F1F1F.toInt()
  private val muted = theme?.muted ?: 0xFF66625C.toInt()
  private val accent = theme?.accent ?: 0xFF2F6DB5.toInt()
  private val rows = LinearLayout(context).apply { orientation = VERTICAL }

  // Bumped by every ask(); a result started under an older one is dropped.
  private var turn = 0
  private var disposed = false

  init {
    orientation = VERTICAL
    background = ColorDrawable(theme?.background ?: 0xFFFAF8F3.toInt())
    addView(line(host.closeKind, accent, 15f).apply {
      gravity = Gravity.END
      setPadding(dp(16), dp(10), dp(16), dp(6))
      setOnClickListener { host.close() }
    }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    addView(ScrollView(context).apply { addView(rows) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
  }

  /** Shows the rows for what's typed: a reference, the commands it names, else verses holding its words. */
  fun ask(query: String) {
    turn++
    later({ Bridge.of(context) }) { bridge ->
      if (!bridge.ready) return@later say("Open the app once to set this up.")
      Engine.reference(bridge.books, query)?.let { found ->
        val label = Verses.label(found.book.name, found.chapter, found.verse, found.to)
        return@later show(listOf(row(label) { passage(bridge, found, false) }))
      }
      val commands = (listOfNotNull(Engine.exactCommand(query)) + Engine.commandsFor(query)).distinct()
      if (commands.isNotEmpty()) return@later show(commands.map { c -> row(c.title, c.hint) { run(c, bridge, query) } })
      waiting()
      later({ Engine.words(bridge.version.bolls, query, bridge.books) }) { hits ->
        when {
          hits == null -> say("Couldn't reach the verses. Check the connection.")
          hits.isEmpty() -> say("Nothing found for “${query.trim()}”.")
          else -> show(hits.map { hit ->
            row(hit.label, hit.text) {
              host.insert(Verses.compose(hit.book.name, hit.chapter, listOf(hit.verse to hit.text),
                bridge.version.label, bridge.prefs, false))
            }
          })
        }
      }
    }
  }

  /** Shows the message as a row; a tap runs `action`. */
  fun offer(message: String, action: () -> Unit) = show(listOf(row(message) { action() }))

  /** The panel is going: pending work is dropped and no late result lands. */
  fun dispose() {
    disposed = true
    work.shutdownNow()
  }

  private fun run(c: Engine.Command, bridge: Bridge, query: String) {
    when (val answer = Engine.answer(c, bridge, query)) {
      is Engine.Answer.Text -> host.insert(answer.text)
      is Engine.Answer.Nothing -> say(answer.why)
      is Engine.Answer.Passage -> passage(bridge, answer.found, answer.pickOne)
      is Engine.Answer.Reading -> {
        waiting()
        later({ Engine.readingText(answer.label, bridge) }) { text ->
          if (text == null) say("Couldn't fetch ${answer.label}.") else host.insert(text)
        }
      }
      is Engine.Answer.Choices ->
        show(listOf(note(answer.title)) + answer.items.map { (name, text) -> row(name) { host.insert(text) } })
    }
  }

  /** Fetches the passage's chapter, takes its verses (or one at random) and inserts them. */
  private fun passage(bridge: Bridge, found: Refs.Found, pickOne: Boolean) {
    val version = bridge.version
    waiting()
    later({ Verses.chapter(version.bolls, found.book.id, found.chapter, version.label, found.book.name) }) { verses ->
      val picked = when {
        verses == null -> null
        pickOne -> verses.shuffled().take(1)
        found.verse == null -> verses
        else -> verses.filter { it.first in found.verse..(found.to ?: found.verse) }
      }
      if (picked.isNullOrEmpty()) say("Couldn't fetch ${Verses.label(found.book.name, found.chapter, found.verse, found.to)}.")
      else host.insert(Verses.compose(found.book.name, found.chapter, picked, version.label, bridge.prefs,
        found.verse == null && !pickOne))
    }
  }

  /** Runs `job` off the main thread; `then` gets its result on the main thread, unless asked anew or disposed since. */
  private fun <T> later(job: () -> T, then: (T) -> Unit) {
    if (disposed) return
    val mine = turn
    work.execute {
      val result = job()
      ui.post { if (mine == turn && !disposed) then(result) }
    }
  }

  private fun show(views: List<View>) {
    rows.removeAllViews()
    views.forEach { rows.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
  }

  private fun say(message: String) = show(listOf(note(message)))

  private fun waiting() = show(listOf(LoadingDots(context, accent)))

  private fun row(title: String, detail: String? = null, tap: () -> Unit): View = LinearLayout(context).apply {
    orientation = VERTICAL
    setPadding(dp(16), dp(10), dp(16), dp(10))
    addView(line(title, ink, 16f))
    if (!detail.isNullOrEmpty()) addView(line(detail, muted, 13f))
    setOnClickListener { tap() }
  }

  private fun note(text: String): View = line(text, muted, 14f).apply { setPadding(dp(16), dp(10), dp(16), dp(10)) }

  private fun line(text: String, colour: Int, size: Float) = TextView(context).apply {
    this.text = text
    setTextColor(colour)
    textSize = size
  }

  private fun dp(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
