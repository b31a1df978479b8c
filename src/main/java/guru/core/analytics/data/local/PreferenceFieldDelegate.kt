/*
 * Backs one property of a PreferenceHolder with a SharedPreferences entry under a fixed key, typed
 * by clazz. A read checks the holder's shared in-memory cache first and falls back to a direct
 * preference read, returning default() when the key is absent or anything throws. A write updates
 * that cache at once and then persists on PreferenceHolder.SCHEDULER, so a read right after a
 * write sees the new value before it reaches storage. Writing null removes the entry instead.
 */
package guru.core.analytics.data.local

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.util.Log
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import timber.log.Timber

internal class PreferenceFieldDelegate<T : Any>(private val clazz: KClass<T>, private val key: String, private val default: () -> T?) :
    ReadWriteProperty<PreferenceHolder, T?>, Clearable {

    var field: T? = null

    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        field = readValue(thisRef, property)
        return field
    }

    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        field = value
        saveNewValue(thisRef, property, value)
    }

    override fun clear(thisRef: PreferenceHolder, property: KProperty<*>) = setValue(thisRef, property, null)

    /**
     * Resets only this delegate's field; the shared cache keeps its entry for key.
     */
    override fun clearCache() {
        field = null
    }

    private fun saveNewValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        if (value != null) {
            PreferenceHolder.CACHE.put(key, value)
        } else {
            PreferenceHolder.CACHE.remove(key)
        }

        thisRef.sharedPreferences
            .observeOn(PreferenceHolder.SCHEDULER)
            .subscribe({ preference ->
                if (value == null) {
                    removeValue(thisRef)
                } else {
                    preference.edit().apply {
                        putValue(clazz, value, key)
                    }.apply()
                }
            }, {
                it.printStackTrace()
                Log.d("Preference", "====> jdoe saveNewValue error!", it)
            })
    }

    private fun readValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        val result = PreferenceHolder.CACHE.get(key)
        return try {
            // A cached entry of another type is skipped and the value is read from preferences,
            // and that read does not put anything back into the cache.
            if (clazz.isInstance(result)) {
                result as T
            } else {
                getValue(thisRef.sharedPreferencesDirectly, property).value
            }
        } catch (err: Throwable) {
            return default()
        }
    }

    private fun getValue(sharedPreferences: SharedPreferences, property: KProperty<*>): Result<T> {
        // An absent key returns default() without calling getFromPreference.
        val value = if (sharedPreferences.contains(key)) sharedPreferences.getFromPreference(clazz, default(), key) else default()
        return Result(value)
    }

    @SuppressLint("ApplySharedPref")
    private fun removeValue(thisRef: PreferenceHolder) {
        // Removes the key from the cache again before the asynchronous commit, which writes
        // synchronously on the scheduler thread rather than through apply.
        PreferenceHolder.CACHE.remove(key)
        thisRef.sharedPreferences
            .observeOn(PreferenceHolder.SCHEDULER)
            .subscribe({ preference ->
                preference.edit().remove(key).commit()
            }, { err ->
                Timber.d(err, "removeValue error!")
            })
    }

    private inner class Result<R>(val value: R?)
}
