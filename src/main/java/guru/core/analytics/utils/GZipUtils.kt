/*
 * Gzips trimmed UTF-8 text into a byte array and returns null for null or blank input.
 */
package guru.core.analytics.utils

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.GZIPOutputStream

object GZipUtils {
    fun compress(str: String?): ByteArray? {
        if (str == null || str.isBlank()) return null
        try {
            val data = str.trim().toByteArray(Charset.forName("UTF-8"))
            val out = ByteArrayOutputStream()
            val gzip = GZIPOutputStream(out)
            gzip.write(data)
            // Closing finishes the gzip stream and writes its trailer, so the bytes must be read
            // only after this call.
            gzip.close()
            return out.toByteArray()
        } catch (e: IOException) {
            // Reports ERROR_ZIP with the message to the event handler, then rethrows so the caller
            // still sees the failure.
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_ZIP, e.message)
            throw e
        }
    }
}
