/*
 * Null-tolerant String and Closeable helpers: a case-insensitive contains, URL encoding that
 * treats null as empty text, and a close that logs failures rather than rethrowing them.
 */
package guru.core.analytics.ext

import java.io.Closeable
import java.net.URLEncoder
import java.nio.charset.Charset

import timber.log.Timber

@Suppress("DEPRECATION")
fun String?.containsCaseInsensitive(other: String?) = when {
    // Two nulls count as a match, but a single null never does.
    this == null && other == null -> true
    this == null || other == null -> false
    else -> lowercase().contains(other.lowercase())
}

inline val String?.urlEncoded: String
    get() {
        return if (Charset.isSupported("UTF-8")) {
            URLEncoder.encode(this ?: "", "UTF-8")
        } else {
            @Suppress("DEPRECATION")
            URLEncoder.encode(this ?: "")
        }
    }

fun Closeable?.closeQuietly() {
    if (this != null) {
        try {
            this.close()
        } catch (ignored: Exception) {
            Timber.e(ignored)
        }
    }
}
