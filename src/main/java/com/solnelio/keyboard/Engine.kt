/*
 * Turns what is typed in the keyboard's bar into something to insert: a reference, verses found by
 * their words, or the answer to a command. reference tries Refs.endingAt first and falls back to
 * the LOOSE pattern and matchingBooks. words sends the phrase to the verse service through ask,
 * retries word by word when that finds nothing, and then ranks the hits. commandsFor and
 * exactCommand pick from COMMANDS and HIDDEN, and answer turns the chosen command into an Answer
 * from the Bridge's books, days, profile and prefs. ask blocks on the network.
 */
package com.solnelio.keyboard

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * The keyboard's picker, done as one loose question instead of a form.
 *
 * A reference, some words from a verse, or a command: each gets an answer.
 */
internal object Engine {

    /**
     * An optional leading 1 to 3, a name of letters, spaces and dots, a chapter, then optionally a
     * space, colon or dot with a verse and a dash with an end verse. For "1 cor 13:4-7" the groups
     * are "1 ", "cor", "13", "4" and "7", and "jn 3 16" reads 16 as the verse.
     */
    private val LOOSE = Regex("""^([1-3]\s*)?(\p{L}[\p{L}\s.]*?)\s*(\d+)(?:\s*[\s:.]\s*(\d+)(?:\s*-\s*(\d+))?)?$""", RegexOption.IGNORE_CASE)

    /**
     * Null means the service couldn't be reached. Fewer than 3 characters, after runs of spaces
     * become one, gives an empty list without a request.
     */
    fun words(slug: String, query: String, books: List<Book>): List<Hit>? {
        val q = query.trim().replace(Regex("\\s+"), " ")
        if (q.length < 3) return emptyList()
        val phrase = q.lowercase()
        // These words serve both the all-words filter below and the tiebreak on the first word
        // when sorting.
        val phraseWords = phrase.split(' ').filter { it.isNotEmpty() }
        // The phrase first, then, if nothing is that direct, every word of it.
        var found = ask(slug, q, wholeVerse = true, books) ?: return null
        // Only when the whole-verse search finds nothing and there are two or more words. The
        // looser search is then kept only where every word appears, so "love is patient" needs all
        // three in the text.
        if (found.isEmpty() && phraseWords.size >= 2) {
            // A failure here also makes the whole call null, not empty.
            found = ask(slug, q, wholeVerse = false, books)
                ?.filter { hit ->
                    val said = hit.text.lowercase()
                    phraseWords.all { said.contains(it) }
                } ?: return null
        }
        // The way they said it goes first.
        return found.sortedWith(
            compareByDescending<Hit> { it.text.lowercase().contains(phrase) }
                .thenByDescending { Regex("\\b" + Regex.escape(phraseWords.first()) + "\\b").containsMatchIn(it.text.lowercase()) }
        )
    }

    /** One search against the verse search service; null when it can't be reached. */
    private fun ask(slug: String, q: String, wholeVerse: Boolean, books: List<Book>): List<Hit>? {
        // Kept outside the try so the finally block can disconnect it.
        var connection: HttpURLConnection? = null
        return try {
            // The query is URL-encoded and match_whole is sent only for the whole-verse search.
            // One page of up to 60 results is asked for.
            connection = URL(
                Verses.service + "/v2/find/" + slug + "?search=" + URLEncoder.encode(q, "UTF-8") +
                    (if (wholeVerse) "&match_whole=true" else "") + "&limit=60&page=1"
            ).openConnection() as HttpURLConnection
            // Bounds how long a lookup can hang: 8 seconds to connect and 8 more for each read.
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("Accept", "application/json")
            // A non-2xx reply counts as unreachable, so the result is null, not empty. The finally
            // block still runs.
            if (connection.responseCode !in 200..299) return null
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A reply without a results array is a reachable service with nothing found, so the
            // result is empty.
            val results = JSONObject(body).optJSONArray("results") ?: return emptyList()
            // Entries that aren't objects, whose book id isn't in books, or whose stripped text is
            // empty are dropped.
            val byId = books.associateBy { it.id }
            val hits = ArrayList<Hit>()
            for (i in 0 until results.length()) {
                val o = results.optJSONObject(i) ?: continue
                val book = byId[o.optInt("book")] ?: continue
                val text = Verses.strip(o.optString("text"))
                if (text.isNotEmpty()) hits.add(Hit(book, o.optInt("chapter"), o.optInt("verse"), text))
            }
            hits
        } catch (e: Throwable) {
            null
        } finally {
            // Guarded so that cleanup can't replace the result with an exception.
            try {
                connection?.disconnect()
            } catch (e: Throwable) {
            }
        }
    }

    /** A reference typed out in full, or loosely enough to still be read as one. */
    fun reference(books: List<Book>, query: String): Refs.Found? {
        val q = query.trim()
        // Without a digit there is no chapter, so it can't be a reference.
        if (q.none { it.isDigit() }) return null
        // The strict reading wins only if it covers all but at most one character. For a
        // 9-character query it needs a length of at least 8, or the loose pattern is tried.
        Refs.endingAt(books, q)?.takeIf { it.length >= q.length - 1 }?.let { return it }
        val m = LOOSE.find(q) ?: return null
        // Blank becomes null, otherwise the trimmed digit.
        val number = m.groupValues[1].ifBlank { null }?.trim()
        val name = m.groupValues[2].lowercase()
        // "1 Cor." becomes "1cor". The first book from matchingBooks is taken, so an exact name or
        // alias wins over a prefix.
        val book = matchingBooks(books, (number ?: "") + name.replace(Regex("[\\s\\p{P}]"), "")).firstOrNull() ?: return null
        val chapter = m.groupValues[3].toIntOrNull() ?: return null
        val verse = m.groupValues[4].toIntOrNull()
        val to = m.groupValues[5].toIntOrNull()
        // A one-chapter book with no verse reads the lone number as a verse: "jude 5" gives
        // chapter 1, verse 5 when that book has chapters == 1.
        if (book.chapters == 1 && verse == null) return Refs.Found(book, 1, chapter, null, q.length)
        // Only the chapter is range-checked here. Verse and end verse pass through as typed.
        if (chapter in 1..book.chapters) return Refs.Found(book, chapter, verse, to, q.length)
        return null
    }

    /** Books for what's typed: exact names and aliases, then name starts, then word starts. */
    fun matchingBooks(books: List<Book>, typed: String): List<Book> {
        // Drops spaces and punctuation but keeps digits, so "1 John" and "1john" match alike.
        val q = typed.lowercase().replace(Regex("[\\s\\p{P}]"), "")
        if (q.isEmpty()) return emptyList()
        // Any digit after the first character rules out a book, so a leading book number is
        // allowed but "john3" is not.
        if (q.any { it.isDigit() } && q.drop(1).any { it.isDigit() }) return emptyList()
        val squash = { b: Book -> b.name.lowercase().replace(Regex("[\\s\\p{P}]"), "") }
        // Aliases are compared with the squashed query, so they only match if stored lowercase
        // without spaces or punctuation.
        val exact = books.filter { squash(it) == q || q in it.aliases }
        // Earlier tiers are excluded so each book appears once, in the order of books within its
        // tier.
        val starts = books.filter { squash(it).startsWith(q) && it !in exact }
        // Splits the name, lowercased but not squashed, on spaces. Typing "john" finds "1 John"
        // here by its second word.
        val inside = books.filter { b ->
            b !in exact && b !in starts &&
                b.name.lowercase().split(' ').any { it.startsWith(q) }
        }
        return exact + starts + inside
    }

    /** The whole text of a reading, chapter by chapter; null if any chapter can't be had. */
    fun readingText(label: String, bridge: Bridge): String? {
        // A label that can't be read gives null before anything is fetched.
        val span = Refs.reading(bridge.books, label) ?: return null
        val first = span.first
        val parts = ArrayList<String>()
        // Every chapter belongs to the first book, inclusive of lastChapter. An empty range leaves
        // parts empty and gives null below.
        for (chapter in first.chapter..span.lastChapter) {
            // One missing chapter makes the whole reading null, never partial text.
            val verses = Verses.chapter(
                bridge.version.bolls, first.book.id, chapter, bridge.version.label, first.book.name
            ) ?: return null
            parts.add(Verses.compose(first.book.name, chapter, verses, bridge.version.label, bridge.prefs, true))
        }
        // Chapters are separated by one blank line.
        return parts.joinToString("\n\n").ifEmpty { null }
    }

    /** One thing to offer in the bar: a command. */
    data class Command(val key: String, val words: List<String>, val title: String, val hint: String)

    /**
     * Shown on an empty bar. Each word is matched in squashed form, and the key picks the branch
     * in answer.
     */
    val COMMANDS = listOf(
        Command("votd", listOf("votd", "verseoftheday", "verse"), "Verse of the day", "Today's verse, in full"),
        Command("today", listOf("today", "readings", "todays"), "Today's readings", "The day's three portions"),
        Command("tomorrow", listOf("tomorrow"), "Tomorrow's readings", "For reading ahead"),
        Command("yesterday", listOf("yesterday"), "Yesterday's readings", "For catching up"),
        Command("encourage", listOf("encourage", "encouragement", "comfort", "hope", "uplift"), "An encouraging verse", "Something to lift the day"),
        Command("random", listOf("random", "surprise"), "A random verse", "Any verse at all"),
        Command("link", listOf("link", "plan"), "Link to today's readings", "scripture.example"),
        Command("app", listOf("app", "download", "share"), "Share the app", "Where to get Daily Readings"),
    )

    /** Not offered on an empty bar; found once typed. */
    val HIDDEN = listOf(
        Command("today1", listOf("today1"), "Today's first reading", "The first of today's three"),
        Command("today2", listOf("today2"), "Today's second reading", "The second of today's three"),
        Command("today3", listOf("today3"), "Today's third reading", "The third of today's three"),
        Command("tomorrow1", listOf("tomorrow1"), "Tomorrow's first reading", ""),
        Command("tomorrow2", listOf("tomorrow2"), "Tomorrow's second reading", ""),
        Command("tomorrow3", listOf("tomorrow3"), "Tomorrow's third reading", ""),
        Command("yesterday1", listOf("yesterday1"), "Yesterday's first reading", ""),
        Command("yesterday2", listOf("yesterday2"), "Yesterday's second reading", ""),
        Command("yesterday3", listOf("yesterday3"), "Yesterday's third reading", ""),
        Command("profile", listOf("profile", "me", "myprofile"), "Your profile", "Group codes, your streak, invites"),
        Command("code", listOf("code", "codes", "group", "groups", "invite", "join"), "A group's invite code", "So somebody can join"),
        Command("streak", listOf("streak"), "Your reading streak", "How many days in a row"),
    )

    /**
     * Visible commands come first, so exactCommand prefers them on a shared word.
     */
    private val ALL: List<Command> get() = COMMANDS + HIDDEN

    // ---- commands ----------------------------------------------------------

    /** The line asking somebody to join, for pasting. */
    fun invite(name: String, code: String): String =
        "Join my group “$name” on Daily Bible Readings. " +
        "Get the app at https://scripture.example/ and enter the code $code"

    /**
     * Keeps only letters and digits, so "Verse of the day" becomes "verseoftheday" and "today 1"
     * becomes "today1".
     */
    private fun squashed(query: String) = query.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")

    /** The commands the bar offers as somebody types. */
    fun commandsFor(query: String): List<Command> {
        val q = squashed(query)
        if (q.isEmpty()) return COMMANDS
        // When the query has a space and its first word is exactly a command word, the command
        // stays offered even though the squashed query no longer prefixes it. "code youth"
        // squashes to "codeyouth" yet still offers code.
        val head = query.trim().lowercase().substringBefore(' ')
        return ALL.filter { c ->
            c.words.any { w -> w.startsWith(q) || (w == head && query.trim().contains(' ')) }
        }
    }

    /** The command that's exactly this, if any. */
    fun exactCommand(query: String): Command? {
        val q = squashed(query)
        ALL.firstOrNull { q in it.words }?.let { return it }
        // `code` followed by a group's name still finds the plain `code`.
        val head = query.trim().lowercase().substringBefore(' ')
        // "join youth" also lands here, since "join" is one of code's words.
        return HIDDEN.firstOrNull { it.key == "code" && head in it.words }
    }

    /** A date's key and its spoken label. */
    private fun day(offset: Int): Pair<String, String> {
        // Counted in whole days from now in the device's time zone. Adding to DAY_OF_YEAR rolls
        // across month and year ends.
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
        // The zero-padded year-month-day key indexes bridge.days. Locale.UK fixes the digits and
        // English names whatever the device locale.
        val key = SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(cal.time)
        val spoken = SimpleDateFormat("EEEE d MMMM", Locale.UK).format(cal.time)
        return key to spoken
    }

    private fun readings(bridge: Bridge, offset: Int): Answer {
        val (key, spoken) = day(offset)
        // A missing day and a day with no labels are treated alike.
        val list = bridge.days[key].orEmpty()
        if (list.isEmpty()) {
            return Answer.Nothing("No readings listed for that day. Open the app to refresh.")
        }
        val text = buildString {
            append("Readings for $spoken")
            for (r in list) append("\n").append(r)
            // The link is added only when prefs.appendLink is set.
            if (bridge.prefs.appendLink) append("\nhttps://scripture.example/")
        }
        return Answer.Text(text)
    }

    private fun passage(bridge: Bridge, label: String?): Answer {
        // No label means the data has never been loaded.
        if (label == null) return Answer.Nothing("Open the app once to set this up.")
        // Unlike reference, no length check is applied to the label here.
        val found = Refs.endingAt(bridge.books, label)
            ?: return Answer.Nothing("Could not read $label.")
        return Answer.Passage(found)
    }

    /**
     * Sealed, so a when over it must handle all five cases or add an else.
     */
    sealed class Answer {
        /** A passage to look up. */
        data class Passage(val found: Refs.Found, val pickOne: Boolean = false) : Answer()

        /** One of the day's readings, by its label. */
        data class Reading(val label: String) : Answer()

        /** Insert this as-is. */
        data class Text(val text: String) : Answer()

        /** Pick one: the title is what's asked, each item is a name and a text. */
        data class Choices(val title: String, val items: List<Pair<String, String>>) : Answer()

        /** Nothing to give, and why. */
        data class Nothing(val why: String) : Answer()
    }

    /**
     * Most branches ignore query; code uses the words after the first space.
     */
    fun answer(c: Command, bridge: Bridge, query: String = ""): Answer { return when (c.key) {
        "votd" -> passage(bridge, bridge.votd[bridge.prefs.translation])
        "today" -> readings(bridge, 0)
        "tomorrow" -> readings(bridge, 1)
        "yesterday" -> readings(bridge, -1)
        "encourage" -> passage(bridge, bridge.encourage.randomOrNull())
        "random" -> {
            // An empty book list means the data has never been loaded.
            val book = bridge.books.randomOrNull() ?: return Answer.Nothing("Open the app once to set this up.")
            val chapter = (1..book.chapters).random()
            // No verse is set, and pickOne marks that one should be chosen from the chapter. The
            // length is 0 because nothing was typed.
            Answer.Passage(Refs.Found(book, chapter, null, null, 0), pickOne = true)
        }
        "link" -> Answer.Text("Today's readings: https://scripture.example/")
        "app" -> Answer.Text("Daily Bible Readings, free: https://scripture.example/")
        "streak" -> {
            // A streak of zero falls back to a link instead of a count.
            val me = bridge.profile ?: return Answer.Nothing("Sign in to the app to use your streak.")
            Answer.Text(
                if (me.streak > 0) "${me.streak}-day reading streak on Daily Readings 🔥"
                else "Reading along with Daily Readings: https://scripture.example/"
            )
        }
        "code" -> {
            val me = bridge.profile ?: return Answer.Nothing("Sign in to the app to share your groups.")
            if (me.groups.isEmpty()) return Answer.Nothing("You're not in any groups yet.")
            // "code Youth Group" asks for "youth group", matched case-insensitively as part of a
            // group's name.
            val asked = query.trim().lowercase().substringAfter(' ', "").trim()
            val picked = if (asked.isEmpty()) me.groups
                         else me.groups.filter { it.first.lowercase().contains(asked) }
            val items = picked.map { it.first to invite(it.first, it.second) }
            // With nothing asked, all groups are kept, so the zero case only follows a name that
            // matched nothing.
            when (items.size) {
                0 -> Answer.Nothing("None of your groups is called “$asked”.")
                1 -> Answer.Text(items[0].second)
                else -> Answer.Choices("Which group?", items)
            }
        }
        "profile" -> {
            val me = bridge.profile ?: return Answer.Nothing("Sign in to the app to use your profile.")
            // The order is fixed: invitations, then bare codes, streaks, username and the app
            // line.
            val items = buildList {
                // The whole invitation, ready to paste.
                for ((name, code) in me.groups)
                    add("Invite to $name  ·  $code" to invite(name, code))
                // A code on its own.
                for ((name, code) in me.groups) add("Just the code for $name" to code)
                if (me.streak > 0) add("My streak  ·  ${me.streak} days" to "${me.streak}-day reading streak on Daily Readings 🔥")
                if (me.longest > 0) add("My longest streak  ·  ${me.longest} days" to "My longest reading streak on Daily Readings is ${me.longest} days.")
                me.username?.let { add("My username  ·  @$it" to "Find me on Daily Readings: @$it") }
                add("Get the app" to "Daily Bible Readings, free: https://scripture.example/")
            }
            // A blank name falls back to a generic title.
            Answer.Choices(if (me.name.isNotBlank()) me.name else "Your profile", items)
        }
        "today1", "today2", "today3",
        "tomorrow1", "tomorrow2", "tomorrow3",
        "yesterday1", "yesterday2", "yesterday3" -> {
            // The day comes from the key's prefix and the reading from its last digit: "tomorrow2"
            // gives offset 1 and n 2.
            val offset = if (c.key.startsWith("tomorrow")) 1 else if (c.key.startsWith("today")) 0 else -1
            val n = c.key.last().digitToInt()
            val key = day(offset).first
            // A day with fewer than n readings gives Nothing, not an error.
            val label = bridge.days[key]?.getOrNull(n - 1)
                ?: return Answer.Nothing("No readings listed for that day. Open the app to refresh.")
            // With "full", the caller is left to fetch the reading's text. Otherwise only the
            // label is inserted.
            if (bridge.prefs.readingPaste == "full") Answer.Reading(label) else Answer.Text(label)
        }
        else -> Answer.Nothing("")
    } }

    /** A verse found by its words. */
    data class Hit(val book: Book, val chapter: Int, val verse: Int, val text: String) {
        /**
         * Built again on each access, with no end verse.
         */
        val label: String
            get() = Verses.label(book.name, chapter, verse, null)
    }

}
