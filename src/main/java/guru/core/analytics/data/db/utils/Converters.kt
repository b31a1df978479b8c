/*
 * Room type converters that turn a Date into its epoch-millisecond Long and back, passing null
 * through unchanged.
 */
package guru.core.analytics.data.db.utils

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
