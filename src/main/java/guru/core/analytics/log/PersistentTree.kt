/*
 * Timber tree that persists logs to rotating files through java.util.logging. Calls at
 * PRIORITY_EVENT go to the event logger as bare message lines, and every other priority goes to
 * the main logger with timestamp, level and optional tag. The directory and both loggers are
 * created lazily on first use, and zipLogs packs that directory for export.
 */
package guru.core.analytics.log

import android.content.Context
import android.os.Environment
import android.util.Log
import guru.core.analytics.utils.ZipUtils
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import timber.log.Timber

internal class PersistentTree(context: Context, private val debug: Boolean = false) : Timber.Tree() {

  /**
   * Level's constructor is protected, hence the anonymous subclass; its int value lets log()
   * recognise event calls.
   */
  private val eventLevel = object : Level("EVENT", PRIORITY_EVENT, "guru.analytics.event") {}

  /**
   * Prefers app-specific external storage when it is mounted and not removable, otherwise internal
   * files; the mkdirs result is ignored.
   */
  private val resolvedLogsDirectory by lazy {
    File(
      if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        && !Environment.isExternalStorageRemovable())
        context.getExternalFilesDir(null)
      else
        context.filesDir,
      LOGS_DIRECTORY
    ).apply {
      // Ensures logs directory structure exists.
      mkdirs()
    }
  }

  private val mainLogger by lazy {
    Logger.getLogger(LOGGER_NAME_MAIN).apply {
      val analyticsFileName = resolvedLogsDirectory.path + "/" + LOG_FILE_NAME_MAIN
      runCatching {
        // With no %g in the name and a count above one, FileHandler adds a generation suffix and
        // rotates appended files at 10 MB; if construction throws, no file handler is added.
        FileHandler(analyticsFileName, FILE_SIZE_IN_BYTE, FILE_COUNT_DAILY, true)
      }.getOrNull()?.let {
        it.formatter = MainFormatter()
        useParentHandlers = debug
        addHandler(it)
      }
    }
  }


  private val eventLogger by lazy {
    Logger.getLogger(LOGGER_NAME_EVENT).apply {
      val analyticsFileName = resolvedLogsDirectory.path + "/" + LOG_FILE_NAME_EVENT
      runCatching {
        FileHandler(analyticsFileName, FILE_SIZE_IN_BYTE, FILE_COUNT_EVENT, true)
      }.getOrNull()?.let {
        it.formatter = EventFormatter()
        useParentHandlers = debug
        addHandler(it)
      }
    }
  }

  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    if (priority == eventLevel.intValue())
      eventLogger.log(eventLevel, message) else {
      // Maps Android priorities: WARN becomes WARNING, ERROR and above become SEVERE, and
      // everything lower, including VERBOSE and DEBUG, becomes INFO.
      val level = when {
        priority == Log.WARN -> {
          Level.WARNING
        }
        priority >= Log.ERROR -> {
          Level.SEVERE
        }
        else -> {
          Level.INFO
        }
      }
      val maybeTag = if (tag != null) "[$tag] " else ""
      mainLogger.log(level, maybeTag + message.trim())
    }
  }

  companion object {

    private const val LOG_FILE_NAME_MAIN = "main.log"

    private const val LOG_FILE_NAME_EVENT = "event.dat"

    private const val LOGS_DIRECTORY = "guru_analytics/logs"

    private const val LOGGER_NAME_MAIN = "main"
    private const val LOGGER_NAME_EVENT = "event"

    private const val FILE_SIZE_IN_BYTE = 10 * 1024 * 1024 // 10mb
    private const val FILE_COUNT_EVENT = 5 // Max 50mb
    private const val FILE_COUNT_DAILY = 7 // Max 70mb

    const val PRIORITY_EVENT = 10_000
  }

  /**
   * Zips the log directory into a sibling file named logs.zip, returning null when zipping fails
   * or neither condition holds.
   */
  fun zipLogs(): File? {
    val state = Environment.getExternalStorageState()
    // Without mounted external storage the logs are in internal files, which can be zipped too.
    if (Environment.MEDIA_MOUNTED == state || resolvedLogsDirectory.isDirectory) {
      val file = File(resolvedLogsDirectory.path + ".zip")
      file.deleteOnExit()
      val ret = ZipUtils.zip(resolvedLogsDirectory.absolutePath, file.absolutePath)
      return if (ret) {
        file
      } else {
        null
      }
    } else {
      Timber.e("SD card not mounted.")
      return null
    }
  }
}
