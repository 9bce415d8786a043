/*
 * Stand-in for the Bible-readings app, which writes the settings file the keyboard reads: it writes
 * stubs/keyboard.json with its day keys ("-1", "0", "1" from today) made the run's dates.
 */
package stubs

import android.content.Context
import com.solnelio.keyboard.Bridge
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

object DailyApp {

  /** Writes the settings file, after `change` has had its say; the keyboard reads it afresh. */
  fun write(context: Context, change: (JSONObject) -> Unit = {}) {
    val settings = JSONObject(File("stubs/keyboard.json").readText())
    val byOffset = settings.getJSONObject("days")
    val byDate = JSONObject()
    for (key in byOffset.keys()) byDate.put(date(key.toInt()), byOffset.get(key))
    settings.put("days", byDate)
    change(settings)
    File(context.filesDir, "keyboard.json").writeText(settings.toString())
    Bridge.forget()
  }

  fun date(offset: Int): String {
    val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
    return SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(day.time)
  }
}
