/*
 * Opens one private SharedPreferences file per subclass and backs properties with it.
 * bindPreferenceField captures each property's type as a KClass. getFromPreference and putValue
 * then turn that class into the matching typed get or put call. Only String, Int, Long and Boolean
 * are handled; any other class throws IllegalArgumentException.
 */
package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import kotlin.reflect.KClass

/**
 * Base of the preference stores: one SharedPreferences file, read directly or through a Single
 * whose writes PreferenceFieldDelegate runs on SCHEDULER.
 */
abstract class PreferenceHolder(context: Context, name: String) {

    /**
     * Opened through the application context, so the holder keeps no Activity alive.
     */
    val sharedPreferencesDirectly: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    val sharedPreferences: Single<SharedPreferences> = Single.just(sharedPreferencesDirectly)

    /**
     * Reified so T::class is the declared type, e.g. Int for an Int? field; the default lambda
     * yields null unless one is given.
     */
    internal inline fun <reified T : Any> bindPreferenceField(key: String, noinline default: () -> T? = { null }) =
        PreferenceFieldDelegate(T::class, key, default)

    companion object {
        val CACHE = PreferenceCache

        /**
         * One thread, so preference writes land in the order they were made.
         */
        val SCHEDULER: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> SharedPreferences.getFromPreference(clazz: KClass<T>, default: T?, key: String): T? = when (clazz) {
    String::class -> getString(key, default as String?)
    // With no default, a missing Int reads as 0, not null; Long and Boolean likewise read 0L and
    // false.
    Int::class -> getInt(key, default as Int? ?: 0)
    Long::class -> getLong(key, default as Long? ?: 0L)
    Boolean::class -> getBoolean(key, default as Boolean? ?: false)
    else -> throw IllegalArgumentException("unsupported preference type $clazz")
} as T?

fun <T : Any> SharedPreferences.Editor.putValue(clazz: KClass<T>, value: T, key: String): SharedPreferences.Editor = when (clazz) {
    String::class -> putString(key, value as String)
    Int::class -> putInt(key, value as Int)
    Long::class -> putLong(key, value as Long)
    Boolean::class -> putBoolean(key, value as Boolean)
    else -> throw IllegalArgumentException("unsupported preference type $clazz")
}
