package com.solnelio.keyboard

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/** Verse text: fetched a chapter at a time from the verse service, cleaned, and composed for pasting. */
object Verses {

  /** The verse service's base address; the system property `verses.service` points it elsewhere. */
  val service: String get() = System.getProperty("verses.service", "https://bolls.life")

  /** The service's HTML as plain text: tags go, Strong's numbers go with theirs, spaces fold. */
  fun strip(html: String): String = html
    .replace(Regex("<S>.*?</S>"), "")
    .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), " ")
    .replace(Regex("<[^>]*>"), "")
    .replace(Regex("\\s+"), " ")
    .trim()

  /** A chapter's verses as (number, text) in order; null when the service can't be had. */
  fun chapter(slug: String, book: Int, chapter: Int, label: String, name: String): List<Pair<Int, String>>? {
    var connection: HttpURLConnection? = null
    return try {
      connection = URL("$service/get-text/$slug/$book/$chapter/").openConnection() as HttpURLConnection
      connection.connectTimeout = 8000
      connection.readTimeout = 8000
      connection.setRequestProperty("Accept", "application/json")
      if (connection.responseCode !in 200..299) return null
      val verses = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
      List(verses.length()) { verses.getJSONObject(it).let { v -> v.getInt("verse") to strip(v.getString("text")) } }
    } catch (e: Throwable) {
      null
    } finally {
      connection?.disconnect()
    }
  }

  /** The text to insert, laid out as the app's Prefs say. */
  fun compose(
    name: String, chapter: Int, verses: List<Pair<Int, String>>, label: String, prefs: Prefs, whole: Boolean
  ): String {
    val numbered = prefs.numberVerses && verses.size > 1
    var text = verses.joinToString(" ") { (n, said) -> if (numbered) "$n $said" else said }
    if (prefs.quoteMarks) text = "“$text”"
    val first = verses.firstOrNull()?.first
    val last = verses.lastOrNull()?.first?.takeIf { it != first }
    var reference = if (whole) label(name, chapter, null, null) else label(name, chapter, first, last)
    if (prefs.showVersion) reference += " " + label.uppercase()
    return (if (prefs.referenceFirst) "$reference\n$text" else "$text\n$reference") +
      (if (prefs.appendLink) "\nhttps://scripture.example/" else "")
  }

  /** "John 3", "John 3:16" or "John 3:16-18". */
  fun label(name: String, chapter: Int, verse: Int?, to: Int?): String =
    "$name $chapter" + (verse?.let { ":$it" } ?: "") + (to?.let { "-$it" } ?: "")
}
