/*
 * Takes the picker end to end through LinkService: reference rows, word-search hits, the command
 * list, each kind of answer, failure messages, theme colours, a result arriving for an older query
 * and the close control. Each case builds its own Device, so a settings edit made for one case
 * stays out of the others. Device.settle runs the main looper until the loading dots are gone or
 * the field changes, which lets each assertion see the finished rows.
 */
package com.solnelio.keyboard

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The picker's rows and what a tap hands the field, through LinkService and OverlayPanel. */
@RunWith(RobolectricTestRunner::class)
class PanelTest {

  /**
   * A whole chapter: several verses, so numbered, and the reference carries no verses.
   */
  private fun assertWholePsalm23(field: String) {
    assertTrue(field, field.startsWith("“1 The LORD is my shepherd; I shall not want. 2 He maketh"))
    assertTrue(field, field.endsWith("for ever.”\nPsalms 23 KJV"))
  }

  @Test
  fun referencesShowTheirLabelAndInsertTheirVerses() {
    val device = Device()
    // "See " stays in the field as the text before the link.
    device.type("See //John 3:16")
    assertEquals(listOf("John 3:16"), device.rows())
    device.tap("John 3:16")
    assertEquals("See $JOHN_3_16", device.field)

    val chapter = Device()
    // No verse is given, so `passage` inserts every verse and composes with `whole` true.
    chapter.type("//ps23")
    chapter.tap("Psalms 23")
    assertWholePsalm23(chapter.field)
  }

  @Test
  fun aPhraseShowsItsVersesAndInsertsTheOneTapped() {
    val device = Device()
    // No reference and no command match the phrase, so the rows are search hits with label and
    // verse text.
    device.type("//love one another")
    val verse = "Beloved, let us love one another: for love is of God; and every one that loveth is born of God, and knoweth God."
    assertEquals(listOf("1 John 4:7 | $verse"), device.rows())
    device.tap("1 John 4:7")
    assertEquals("“$verse”\n1 John 4:7 KJV", device.field)
  }

  @Test
  fun anEmptyQueryOffersTheCommands() {
    val device = Device()
    // An empty query is expected to list every listed command in order, each with its hint.
    device.type("//")
    assertEquals(Engine.COMMANDS.map { "${it.title} | ${it.hint}" }, device.rows())
  }

  @Test
  fun textAnswersAreInsertedWithTheQueryTheyWereAsked() {
    // `run` hands the typed query to Engine.answer, so the group is picked without a choice list.
    val code = Device()
    code.type("//code youth")
    code.tap("A group's invite code")
    assertEquals(Engine.invite("Youth group", "YTH-4821"), code.field)

    val link = Device()
    link.type("Read //link")
    link.tap("Link to today's readings")
    // The text before the trigger, "Read ", is put back in front of the inserted answer.
    assertEquals("Read Today's readings: https://scripture.example/", link.field)
  }

  @Test
  fun passageAnswersInsertTheirVersesOrOneAtRandom() {
    val votd = Device()
    votd.type("//votd")
    votd.tap("Verse of the day")
    assertEquals(JOHN_3_16, votd.field)

    val random = Device { it.put("books", org.json.JSONArray().put(it.getJSONArray("books").getJSONObject(4))) }
    random.type("//random")
    random.tap("A random verse")
    assertTrue(random.field, Regex("“(Now unto him|To the only wise).*”\nJude 1:2[45] KJV").matches(random.field))
  }

  @Test
  fun readingAnswersInsertTheWholeChapter() {
    // With readingPaste set to "full", the reading is expected to paste its whole chapter.
    val device = Device { it.getJSONObject("prefs").put("readingPaste", "full") }
    device.type("//today2")
    device.tap("Today's second reading")
    assertWholePsalm23(device.field)
  }

  @Test
  fun choicesListTheirItemsAndInsertTheOneTapped() {
    val device = Device()
    device.type("//me")
    device.tap("Your profile")
    // The Choices title shows first as a note row, then one row per item name.
    assertEquals(listOf("Sam", "Invite to Youth group  ·  YTH-4821", "Invite to Tuesday study  ·  TUE-1307",
      "Just the code for Youth group", "Just the code for Tuesday study", "My streak  ·  12 days",
      "My longest streak  ·  40 days", "My username  ·  @sam", "Get the app"), device.rows())
    device.tap("Just the code for Tuesday study")
    assertEquals("TUE-1307", device.field)
  }

  @Test
  fun whatCannotBeGivenSaysWhy() {
    val nothing = Device()
    nothing.type("//code choir")
    nothing.tap("A group's invite code")
    assertEquals(listOf("None of your groups is called “choir”."), nothing.rows())

    val offline = Device()
    // Set after the Device is built, so only the search at typing time sees the closed port.
    System.setProperty("verses.service", "http://127.0.0.1:1")
    offline.type("//love one another")
    assertEquals(listOf("Couldn't reach the verses. Check the connection."), offline.rows())

    // A settings shape of 2 is expected to leave the bridge not ready.
    val unready = Device { it.put("shape", 2) }
    unready.type("//John 3:16")
    assertEquals(listOf("Open the app once to set this up."), unready.rows())
  }

  @Test
  fun thePanelWearsTheAppsColoursElseLightOnes() {
    // With the theme, the stub's background; without it, ScripturePanel's light fallback; the
    // panel and its window view are both checked.
    for ((theme, background) in listOf(true to 0xFFFFF8EE.toInt(), false to 0xFFFAF8F3.toInt())) {
      val device = Device { if (!theme) it.remove("theme") }
      device.type("//")
      assertEquals(background, (device.panel!!.background as ColorDrawable).color)
      assertEquals(background, ((device.panel!!.parent as View).background as ColorDrawable).color)
    }
  }

  @Test
  fun anAnswerToAnOlderQueryIsDropped() {
    val device = Device()
    // The first search is not waited for; the second `ask` bumps `turn`, so `later` drops the
    // first result when it posts.
    device.type("//love one another", wait = false)
    device.type("//John 3:16")
    Thread.sleep(300)
    device.settle()
    assertEquals(listOf("John 3:16"), device.rows())
  }

  @Test
  fun theCloseControlClosesThePanel() {
    val device = Device()
    device.type("//")
    val close = device.panel!!.getChildAt(0) as TextView
    assertEquals("close", close.text)
    close.performClick()
    // Advances the main looper a second so work the close posts gets to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertNull(device.panel)
  }
}
