package com.solnelio.keyboard

/** Scripture references read out of typed text and reading labels. */
object Refs {

  /** A reference: `length` is how many characters of the text it spans. */
  data class Found(val book: Book, val chapter: Int, val verse: Int?, val to: Int?, val length: Int)

  /** A day's reading: from `first` through `lastChapter` of the same book. */
  data class Span(val first: Found, val lastChapter: Int)

  private val TAIL = Regex("""(\d+)(?:\s*:\s*(\d+)(?:\s*[-–]\s*(\d+))?)?\s*$""")
  private val READING = Regex("""^(.*?)\s*(\d+)(?:\s*[-–]\s*(\d+))?\s*$""")

  private fun squash(name: String) = name.lowercase().replace(Regex("[\\s.]"), "")

  /** The book named exactly so, by name or alias, with case, spaces and dots ignored. */
  private fun named(books: List<Book>, name: String): Book? {
    val q = squash(name)
    if (q.isEmpty()) return null
    return books.firstOrNull { squash(it.name) == q } ?: books.firstOrNull { b -> b.aliases.any { squash(it) == q } }
  }

  /** The reference that ends where `text` ends, if one does. */
  fun endingAt(books: List<Book>, text: String): Found? {
    val m = TAIL.find(text) ?: return null
    val before = text.substring(0, m.range.first)
    // The longest name that starts a word and runs up to the chapter number.
    for (start in before.indices) {
      if (start > 0 && before[start - 1].isLetterOrDigit()) continue
      val book = named(books, before.substring(start)) ?: continue
      val chapter = m.groupValues[1].toIntOrNull() ?: return null
      val verse = m.groupValues[2].toIntOrNull()
      val to = m.groupValues[3].toIntOrNull()
      val length = text.length - start
      if (book.chapters == 1 && verse == null) return Found(book, 1, chapter, null, length)
      return if (chapter in 1..book.chapters) Found(book, chapter, verse, to, length) else null
    }
    return null
  }

  /** A reading label such as "Genesis 1-2" or "Matthew 5". */
  fun reading(books: List<Book>, label: String): Span? {
    val m = READING.find(label.trim()) ?: return null
    val book = named(books, m.groupValues[1]) ?: return null
    val first = m.groupValues[2].toIntOrNull() ?: return null
    val last = m.groupValues[3].toIntOrNull() ?: first
    if (first < 1 || last !in first..book.chapters) return null
    return Span(Found(book, first, null, null, label.length), last)
  }
}
