package com.solnelio.keyboard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DailyApp
import stubs.VerseService

/** The rules under the picker's jobs: references, searching, composing and commands. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
  private lateinit var bridge: Bridge

  /**
   * Writes the settings with `change` applied (DailyApp.write then calls Bridge.forget), so the
   * Bridge returned here reads the edited file.
   */
  private fun read(change: (org.json.JSONObject) -> Unit = {}): Bridge {
    DailyApp.write(RuntimeEnvironment.getApplication(), change)
    return Bridge.of(RuntimeEnvironment.getApplication())
  }

  @Before
  fun setUp() {
    // Reset on every test because Verses.service reads the property on each call, and
    // anUnreachableServiceGivesNull leaves it on the closed port.
    System.setProperty("verses.service", VerseService.address)
    bridge = read()
  }

  @Test
  fun referencesAreReadTypedOutOrLoose() {
    // Flattens a Found to "name chapter verse to", so an absent verse or end shows as "null".
    fun ref(q: String) = Engine.reference(bridge.books, q)?.let { "${it.book.name} ${it.chapter} ${it.verse} ${it.to}" }
    assertEquals("John 3 16 null", ref("John 3:16"))
    assertEquals("John 3 16 null", ref("jn 3 16"))
    // A lone number after a one-chapter book is expected as a verse of chapter 1, not as a
    // chapter.
    assertEquals("Jude 1 24 null", ref("Jude 24"))
    assertEquals("1 John 4 7 8", ref("1 John 4:7-8"))
    assertEquals("1 John 4 8 null", ref("1jn 4.8"))
    assertEquals("Psalms 23 null null", ref("ps23"))
    assertEquals("Genesis 1 1 3", ref("gen 1:1-3"))
    // A chapter past the book's count, and a command key with a digit, are both expected to give
    // no reference.
    assertNull(ref("John 22"))
    assertNull(ref("today2"))
    // In Refs.endingAt, TAIL matches "23:1-4"; the scan over "read Psalm " skips start 0, where
    // "read Psalm" names no book, and stops at start 5 on "Psalm"; length = 17 − 5 = 12.
    assertEquals(12, Refs.endingAt(bridge.books, "read Psalm 23:1-4")?.length)
    // TAIL can only take the final "2", leaving "Genesis 1-"; no word start there names a book, so
    // a chapter range is left to Refs.reading.
    assertNull(Refs.endingAt(bridge.books, "Genesis 1-2"))
    val span = Refs.reading(bridge.books, "Genesis 1-2")!!
    assertEquals(listOf("Genesis", 1, 2), listOf(span.first.book.name, span.first.chapter, span.lastChapter))
    // 51 is past Genesis's chapter count; "Matthew 5" parses, so its null means `named` finds no
    // Matthew among the stub's books.
    assertNull(Refs.reading(bridge.books, "Genesis 50-51"))
    assertNull(Refs.reading(bridge.books, "Matthew 5"))
  }

  @Test
  fun wordsFindVersesHoldingThemAllWithTheWayTheyWereSaidFirst() {
    fun find(q: String) = Engine.words("KJV", q, bridge.books)?.map { it.label }
    // Runs of spaces and a tab around and between the words are expected not to change the hits.
    assertEquals(listOf("1 John 4:7"), find("  love   one\tanother "))
    assertEquals(listOf("1 John 4:7", "1 John 4:8", "John 3:16"), find("love god"))
    // No hit gives an empty list; null is kept for an unreachable service.
    assertEquals(emptyList<String>(), find("locusts honey"))
  }

  @Test
  fun composingFollowsThePrefs() {
    val verses = Verses.chapter("KJV", 43, 3, "kjv", "John")!!
    val plain = bridge.prefs.copy(referenceFirst = true, showVersion = false, quoteMarks = false, appendLink = true)
    // Two verses with the stub prefs: numbered, quoted, reference after, version uppercased; first
    // 16 and last 17 differ, so the label reads "3:16-17".
    assertEquals("“16 ${verses[0].second} 17 For God sent not his Son into the world to condemn the world; " +
      "but that the world through him might be saved.”\nJohn 3:16-17 KJV",
      Verses.compose("John", 3, verses, "kjv", bridge.prefs, false))
    // A single verse gets no number; `plain` puts the reference first and appends the link line.
    assertEquals("John 3:16\n${verses[0].second}\nhttps://scripture.example/",
      Verses.compose("John", 3, verses.take(1), "kjv", plain, false))
    // With `whole` true the reference drops its verses and reads just "John 3".
    assertEquals("John 3\n${verses[0].second} ${verses[1].second}\nhttps://scripture.example/",
      Verses.compose("John", 3, verses, "kjv", plain.copy(numberVerses = false), true))
    // `<S>776</S>` goes with its number, `<br/>` becomes a space, `<i>` tags go, and the newline
    // folds into one space.
    assertEquals("And the earth was without form, and void; and darkness was upon the face of the deep.",
      Verses.strip("And the earth<S>776</S> was without form, <br/> and void;\n and darkness <i>was</i> upon the face of the deep."))
  }

  @Test
  fun commandsAreFoundByTheirWords() {
    assertEquals("profile", Engine.exactCommand("me")?.key)
    assertEquals("profile", Engine.exactCommand("My profile")?.key)
    assertEquals("votd", Engine.exactCommand("verse of the day")?.key)
    assertEquals("today", Engine.exactCommand("Today's")?.key)
    assertEquals("code", Engine.exactCommand("code youth")?.key)
    // A prefix is expected to list every matching command key, in this order.
    assertEquals(listOf("today", "today1", "today2", "today3"), Engine.commandsFor("tod").map { it.key })
  }

  @Test
  fun dayAndProfileAnswersReadTheSettings() {
    // Looks the command up in both the listed and the hidden commands.
    fun answer(key: String, from: Bridge = bridge, query: String = "") =
      Engine.answer((Engine.COMMANDS + Engine.HIDDEN).first { it.key == key }, from, query)
    // Built with the same pattern and locale as the expected line, so the day matches whenever the
    // test runs.
    val today = SimpleDateFormat("EEEE d MMMM", Locale.UK).format(Date())
    val linked = read { it.getJSONObject("prefs").put("appendLink", true) }
    assertEquals(Engine.Answer.Text("Readings for $today\nGenesis 1\nPsalm 23\n1 John 4\nhttps://scripture.example/"),
      answer("today", linked))
    assertEquals(Engine.Answer.Text("Psalm 23"), answer("today2"))
    assertEquals(Engine.Answer.Text("John 3"), answer("tomorrow1"))
    assertEquals("John 3 16", (answer("votd") as Engine.Answer.Passage).found.let { "${it.book.name} ${it.chapter} ${it.verse}" })
    assertTrue((answer("encourage") as Engine.Answer.Passage).found.book.name in setOf("Psalms", "1 John", "Jude"))
    assertEquals(Engine.Answer.Text("12-day reading streak on Daily Readings 🔥"), answer("streak"))
    assertEquals(Engine.Answer.Choices("Which group?", listOf("Youth group" to Engine.invite("Youth group", "YTH-4821"),
      "Tuesday study" to Engine.invite("Tuesday study", "TUE-1307"))), answer("code", query = "code"))
    val signedOut = read { it.remove("profile") }
    assertEquals(Engine.Answer.Nothing("Sign in to the app to use your profile."), answer("profile", signedOut))
  }

  @Test
  fun anUnreachableServiceGivesNull() {
    // Nothing listens on port 1 of the loopback address, so every fetch fails to connect.
    System.setProperty("verses.service", "http://127.0.0.1:1")
    assertNull(Engine.words("KJV", "love one another", bridge.books))
    assertNull(Verses.chapter("KJV", 43, 3, "kjv", "John"))
    assertNull(Engine.readingText("Psalm 23", bridge))
  }
}
