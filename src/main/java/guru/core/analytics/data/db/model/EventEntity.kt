/*
 * Defines a row of the Event table; id is the primary key, so a REPLACE insert with a known id
 * overwrites it.
 */
package guru.core.analytics.data.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The DAO treats status 0 as waiting and 1 as uploading, sorts by priority then at, and deletes by
 * at.
 */
@Entity(tableName = "Event")
internal data class EventEntity(
    @PrimaryKey
    @ColumnInfo(name = "id") val id: String,

    @ColumnInfo(name = "session") val session: String,

    @ColumnInfo(name = "json") var json: String,

    @ColumnInfo(name = "ext") val ext: String,

    @ColumnInfo(name = "priority", defaultValue = "10")
    val priority: Int, // Emergence = 0; High = 5; Default = 10; Low = 15

    @ColumnInfo(name = "status") val status: Int,

    @ColumnInfo(name = "at") val at: Long,

    @ColumnInfo(name = "event") val event: String,

    @ColumnInfo(name = "version") val version: Int
)
