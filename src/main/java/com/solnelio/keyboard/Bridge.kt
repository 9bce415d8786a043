package com.solnelio.keyboard

import android.content.Context
import android.graphics.Color
import java.io.File
import org.json.JSONObject

/**
 * The shared settings file the app writes for the keyboard.
 *
 * SHAPE = 1
 * Cached, re-read only when it changes: the file's mtime drives a refresh, and a
 * short freshness window avoids re-checking on every call.
 */
class Bridge private constructor(
  val ready: Boolean,
  val version: Version,
  val prefs: Prefs,
  val books: List<Book>,
  val days: Map<String, List<String>>,
  val recent: List<String>,
  /** App colours (hex → Int). Null until the app has written the theme. */
  val theme: Theme? = null,
  /** Verse of the day, keyed by translation, plain text. */
  val votd: Map<String, String> = emptyMap(),
  /** Encouragement lines. */
  val encourage: List<String> = emptyList(),
  /** The signed-in profile. */
  val profile: com.solnelio.keyboard.Profile? = null
) {
  /**
   * With duplicate names, the first book in file order wins.
   */
  fun book(name: String): Book? = books.firstOrNull { it.name == name }

  data class Theme(
    val dark: Boolean,
    val accent: Int, val bubbles: List<Int>,
    val background: Int, val cardFill: Int, val text: Int, val muted: Int, val stroke: Int
  )
  /** The signed-in person: identity, streaks and groups with their join codes. */
  data class Profile(
    val name: String,
    val username: String?,
    val currentStreak: Int,
    val bestStreak: Int,
    val groups: List<Pair<String, String>> // (name, joinCode)
  )

  companion object {
    private const val SHAPE = 1
    private const val FILE = "keyboard.json"

    /**
     * This is the single fallback for every failure. It is the only instance with ready=false, and
     * read returns it as-is.
     */
    private val EMPTY = Bridge(false, Version("kjv", "KJV", ""),
      Prefs("", "full", false, true, true, true, false, true, true, true, true, "centre"), emptyList(), emptyMap(), emptyList())

    private var stamp: Long = 0
    private var readAt: Long = 0
    private var cached: Bridge? = null
    private const val FRESH_MS = 2_000L

    /** Read (or return the cached) bridge. Cheap on the keystroke hot path. */
    @Synchronized
    fun of(context: Context): Bridge {
      val now = System.currentTimeMillis()
      val file = File(context.filesDir, FILE)
      // A missing File => lastModified()==0, so a fresh install still re-reads once
      // the file lands (0 != a prior stamp). A Throwable-robust stat.
      val mtime = try { if (file.exists()) file.lastModified() else 0L } catch (_: Throwable) { 0L }
      // An unchanged mtime also restarts the freshness window, so a write that lands just after
      // this check can go unread for up to FRESH_MS.
      cached?.let { if (mtime == stamp) { readAt = now; return it } }          // unchanged
      // The mtime has changed, but a check within the last FRESH_MS still serves the cached copy.
      // A new file is therefore parsed at most FRESH_MS after the previous check.
      cached?.let { if (now - readAt < FRESH_MS) return it }                   // recently checked
      val fresh = read(file)
      cached = fresh
      // The stamp is the mtime taken before reading. If the file is rewritten mid-read, the next
      // call sees a different mtime and reads again.
      stamp = mtime
      readAt = now
      return fresh
    }

    private fun read(file: File): Bridge {
      val text = try { if (!file.exists()) return EMPTY else file.readText() }
      catch (_: Throwable) { return EMPTY }
      if (text.isBlank()) return EMPTY

      // Every step is guarded: any failure falls back to EMPTY, never a crash.
      return try {
        val o = JSONObject(text)
        // A missing or different shape is rejected whole rather than half-parsed.
        if (o.optInt("shape", 0) != SHAPE) return EMPTY

        val ba = o.optJSONArray("books")
        val items = ArrayList<Book>(ba?.length() ?: 0)
        for (i in 0 until (ba?.length() ?: 0)) {
          val b = ba?.optJSONObject(i) ?: continue
          val name = b.optString("name"); if (name.isEmpty()) continue
          val aliasArr = b.optJSONArray("aliases")
          val aliases = ArrayList<String>(aliasArr?.length() ?: 0)
          for (j in 0 until (aliasArr?.length() ?: 0)) {
            // Aliases are stored lowercase. Empty or non-string entries are skipped.
            val alias = aliasArr?.optString(j)?.lowercase() ?: ""
            if (alias.isNotEmpty()) aliases += alias
          }
          // chapters is at least 1; a 0/missing count defaults rather than being trusted.
          items += Book(b.optInt("id"), name, b.optInt("chapters", 1).coerceAtLeast(1),
            b.optString("dial"), aliases, b.optString("testament", "ot"))
        }
        // With no usable book the whole file counts as unusable, even if the other sections parse.
        if (items.isEmpty()) return EMPTY

        val dobj = o.optJSONObject("days")
        val days = HashMap<String, List<String>>()
        if (dobj != null) dobj.keys()?.let { keys ->
          while (keys.hasNext()) {
            val d = keys.next()
            val arr = dobj.optJSONArray(d) ?: continue
            // Empty entries are dropped, but a day whose entries are all empty stays as an empty
            // list.
            days[d] = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
          }
        }
        val recentArr = o.optJSONArray("recent")
        val recent = ArrayList<String>(recentArr?.length() ?: 0)
        for (i in 0 until (recentArr?.length() ?: 0)) {
          val r = recentArr?.optString(i) ?: ""
          if (r.isNotEmpty()) recent += r
        }

        // A missing prefs object makes every field below take its default.
        val p = o.optJSONObject("prefs") ?: JSONObject()
        val prefs = Prefs(
          translation = p.optString("translation", ""),
          style = p.optString("style", "full"),
          referenceFirst = p.optBoolean("referenceFirst", false),
          showVersion = p.optBoolean("showVersion", true),
          quoteMarks = p.optBoolean("quoteMarks", true),
          numberVerses = p.optBoolean("numberVerses", true),
          appendLink = p.optBoolean("appendLink", false),
          showCompanion = p.optBoolean("showCompanion", true),
          showSteppers = p.optBoolean("showSteppers", true),
          showRecent = p.optBoolean("showRecent", true),
          haptics = p.optBoolean("haptics", true),
          hand = p.optString("hand", "centre"),
          autoReturn = p.optBoolean("autoReturn", true),
          smartInsert = p.optBoolean("smartInsert", false),
          trigger = cleanTrigger(p.optString("trigger", "//")),
          autoVerse = p.optBoolean("autoVerse", true),
          autoCommand = p.optBoolean("autoCommand", true),
          autoStrongs = p.optBoolean("autoStrongs", true),
          strongsFields = (p.optJSONArray("strongsFields")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }
              .filter { it.isNotEmpty() }.toSet().ifEmpty { setOf("meaning") }
          }) ?: setOf("meaning"),
          readingPaste = p.optString("readingPaste", "line")
        )

        val v = o.optJSONObject("version")
        val version = Version(v?.optString("label", "kjv") ?: "kjv",
          v?.optString("bolls", "KJV") ?: "KJV", v?.optString("covers", "") ?: "")

        // App colours (hex). Any missing or unparseable colour drops the whole theme.
        val t = o.optJSONObject("theme")
        // Returns null for a missing or empty key, or for text Color.parseColor rejects, such as
        // "blue-ish".
        fun c(k: String): Int? = try { t?.optString(k)?.let { if (it.isNotEmpty()) Color.parseColor(it) else null } } catch (_: Throwable) { null }
        val theme = if (t == null) null else run {
          // return@run makes the whole theme null, not just this field.
          val accent = c("accent") ?: return@run null
          val bubbleArr = t.optJSONArray("bubbles")
          // Bubbles are lenient, unlike the other colours: bad entries are dropped one by one. If
          // none survive, the list falls back to the accent.
          val bubbles = (0 until (bubbleArr?.length() ?: 0)).mapNotNull {
            try { bubbleArr?.optString(it)?.let { s -> Color.parseColor(s) } } catch (_: Throwable) { null }
          }
          Theme(
            dark = t.optBoolean("dark", false),
            accent = accent,
            bubbles = bubbles.ifEmpty { listOf(accent) },
            background = c("background") ?: return@run null,
            cardFill = c("card") ?: return@run null,
            text = c("text") ?: return@run null,
            muted = c("muted") ?: return@run null,
            stroke = c("border") ?: return@run null
          )
        }

        // Verse of the day per translation — text the app already resolved.
        val vobj = o.optJSONObject("votd")
        val votd = HashMap<String, String>().also { m ->
          vobj?.keys()?.let { keys ->
            while (keys.hasNext()) { val k = keys.next(); val v2 = vobj.optString(k); if (v2.isNotEmpty()) m[k] = v2 }
          }
        }
        val encl = o.optJSONArray("encourage")
        val encourage = if (encl == null) emptyList() else List(encl.length()) { encl.optString(it) }.filter { it.isNotEmpty() }

        // The signed-in profile.
        val pr = o.optJSONObject("profile")
        val profile = if (pr == null) null else {
          val ga = pr.optJSONArray("groups")
          com.solnelio.keyboard.Profile(
            name = pr.optString("name").ifEmpty { "Me" },
            username = pr.optString("username").let { if (it.isEmpty() || it == "null") null else it },
            streak = pr.optInt("streak"),
            longest = pr.optInt("longest"),
            groups = (0 until (ga?.length() ?: 0)).mapNotNull { i ->
              val g = ga?.optJSONObject(i) ?: return@mapNotNull null
              val n = g.optString("name"); val code = g.optString("code")
              // A group needs both a name and a join code, or it is dropped.
              if (n.isEmpty() || code.isEmpty()) null else n to code
            }
          )
        }

        // This is the only place ready is true.
        Bridge(true, version, prefs, items, days, recent, theme, votd, encourage, profile)
      } catch (_: Throwable) {
        // This also covers malformed JSON, which the JSONObject constructor rejects by throwing.
        EMPTY
      }
    }

    /** Invalidate the cache. */
    @Synchronized
    fun forget() { cached = null; stamp = 0; readAt = 0 }

    /** Validate the smart-link trigger; anything unusable falls back to "//". */
    fun cleanTrigger(raw: String?): String {
      val t = (raw ?: "").trim()
      // The length is measured after trimming, so "  ;; " becomes ";;" while "@@@@@" (5 chars)
      // falls back.
      if (t.isEmpty() || t.length > 4) return "//"
      if (t.any { it.isWhitespace() }) return "//"
      // "abc" and "12" fall back. "a;" is kept.
      if (t.all { it.isLetterOrDigit() }) return "//" // a trigger needs at least one symbol
      return t
    }
  }
}
