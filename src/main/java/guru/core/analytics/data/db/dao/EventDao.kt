/*
 * Manages the Event table as an upload queue. Rows with status 0 wait. The loadAndMark methods
 * read them by priority, then age, and flag them 1 under the current session in one transaction.
 * updateEventDefault returns them to 0. deleteExpiredEvents trims old rows and frees rows flagged
 * by other sessions.
 */
package guru.core.analytics.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.EventInfoStore

/**
 * 埋点数据表的增删改查
 */
@Dao
internal abstract class EventDao {

    fun updateEventUploading(events: List<EventEntity>) {
        // status 1: uploading
        updateEventState(1, EventInfoStore.SESSION, getIds(events))
    }

    fun updateEventDefault(events: List<EventEntity>) {
        // status 0: waiting for upload
        updateEventState(0, EventInfoStore.SESSION, getIds(events))
    }

    private fun getIds(events: List<EventEntity>) = events.map { it.id }.toTypedArray()

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun addEvent(event: EventEntity)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun addEvents(events: List<EventEntity>)

    /**
     * Lower priority values come first, so EMERGENCE 0 precedes LOW 15; rows with equal priority
     * go oldest at first.
     */
    @Query("SELECT * FROM Event WHERE status = 0 ORDER BY priority ASC, at ASC LIMIT :limit")
    abstract fun getEvents(limit: Int): List<EventEntity>

    @Query("SELECT * FROM Event WHERE status = 0 ORDER BY priority ASC, at ASC")
    abstract fun getAllEvents(): List<EventEntity>

    /**
     * Also stamps the current session on each matched id, which resetEventStateExceptSession later
     * compares against.
     */
    @Query("UPDATE Event SET status = :status, session = :session WHERE id in (:keys)")
    abstract fun updateEventState(status: Int, session: String, keys: Array<String>)

    @Transaction
    open fun loadAndMarkAllUploadEvents(): List<EventEntity> {
        return getAllEvents().also { updateEventUploading(it) }
    }

    @Transaction
    open fun loadAndMarkUploadEvents(limit: Int): List<EventEntity> {
        return getEvents(limit).toMutableList().also { updateEventUploading(it) }
    }

    @Transaction
    open fun deleteExpiredEvents(timestamp: Long): Pair<Int, Int> = deleteEvents(timestamp) to resetEventStateExceptSession(EventInfoStore.SESSION)

    @Query("UPDATE Event SET status = :status")
    abstract fun updateEventState(status: Int): Int

    @Query("UPDATE Event SET status = 0 WHERE session != :exceptSession")
    abstract fun resetEventStateExceptSession(exceptSession: String): Int

    @Transaction
    @Delete
    abstract fun deleteEvents(events: List<EventEntity>)

    @Query("DELETE FROM Event WHERE at < :timestamp")
    abstract fun deleteEvents(timestamp: Long): Int

    @Query("SELECT count(id) FROM Event WHERE status = 0")
    abstract fun getEventCount(): LiveData<Long>

    @Transaction
    @Query("DELETE FROM Event WHERE (SELECT count(id) FROM Event) > :max AND at IN (SELECT at FROM Event ORDER BY at DESC LIMIT(SELECT count(id) FROM Event) OFFSET :max)")
    abstract fun deleteExceedEvents(max: Int)

    companion object {
        private const val TAG = "EventDao"
    }
}
