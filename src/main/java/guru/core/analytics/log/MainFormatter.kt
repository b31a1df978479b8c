/*
 * Formats each log record as one line: a local timestamp, the level name, then the formatted
 * message.
 */
package guru.core.analytics.log

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

internal class MainFormatter : Formatter() {

  /**
   * Second precision, in the device's default locale.
   */
  private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

  override fun format(record: LogRecord?): String {
    record ?: return ""
    val formatTime = dateTimeFormatter.format(record.millis)
    val message = formatMessage(record)

    return "$formatTime ${record.level.name} $message\n"
  }
}
