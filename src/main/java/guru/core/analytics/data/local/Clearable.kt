/*
 * Lets a delegate clear its stored value or its cached copy.
 */
package guru.core.analytics.data.local

import kotlin.reflect.KProperty

interface Clearable {

    fun clear(thisRef: PreferenceHolder, property: KProperty<*>)

    fun clearCache()
}
