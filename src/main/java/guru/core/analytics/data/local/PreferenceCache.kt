/*
 * Singleton LRU cache that holds at most 32 entries, each counted as size one.
 */
package guru.core.analytics.data.local

import android.util.LruCache

object PreferenceCache : LruCache<String, Any>(32) {
    override fun sizeOf(key: String?, value: Any?) = 1
}
