/*
 * Stand-in for the online verse service the keyboard reads (its search and chapter-text calls):
 * a small HTTP server on loopback, on a free port, serving the KJV verses of stubs/verses.json.
 * Tests and the start example point the system property `verses.service` at `address`.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object VerseService {

  private val verses: List<JSONObject> by lazy {
    val all = JSONArray(File("stubs/verses.json").readText())
    List(all.length()) { all.getJSONObject(it) }
  }

  /** The running server's base address; the first use starts it. */
  val address: String by lazy {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // /v2/find/<slug>?search=…&match_whole=…&limit=…&page=…
    server.createContext("/v2/find/") { exchange ->
      val query = (exchange.requestURI.rawQuery ?: "").split('&').associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
      }
      val limit = query["limit"]?.toIntOrNull() ?: 60
      val page = query["page"]?.toIntOrNull() ?: 1
      val found = find(query["search"].orEmpty(), query["match_whole"] == "true").drop((page - 1) * limit).take(limit)
      reply(exchange, JSONObject().put("results", JSONArray(found)).toString())
    }
    // /get-text/<slug>/<book>/<chapter>/
    server.createContext("/get-text/") { exchange ->
      val parts = exchange.requestURI.path.split('/')
      val book = parts.getOrNull(3)?.toIntOrNull()
      val chapter = parts.getOrNull(4)?.toIntOrNull()
      val text = verses.filter { it.getInt("book") == book && it.getInt("chapter") == chapter }
        .map { JSONObject().put("verse", it.getInt("verse")).put("text", it.getString("text")) }
      reply(exchange, JSONArray(text).toString())
    }
    server.start()
    "http://127.0.0.1:${server.address.port}"
  }

  /** The verses holding the phrase (whole), else any of its words; markup and case ignored. */
  private fun find(search: String, whole: Boolean): List<JSONObject> {
    val phrase = search.trim().lowercase()
    val words = phrase.split(Regex("\\s+")).filter { it.isNotEmpty() }
    return verses.filter { verse ->
      val plain = verse.getString("text").replace(Regex("<S>.*?</S>|<[^>]*>"), "").lowercase()
      if (whole) phrase.isNotEmpty() && plain.contains(phrase) else words.any { plain.contains(it) }
    }
  }

  private fun reply(exchange: HttpExchange, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }
}
