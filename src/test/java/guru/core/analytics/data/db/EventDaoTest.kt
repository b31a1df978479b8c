/*
 * Tests the Room event DAO on one database that all tests share, emptied before each test. Every
 * DAO call goes through offMain. One test covers loading rows for upload, which marks them, and
 * resetting them. The other covers the expiry cleanup, which either deletes a row or puts it back
 * to waiting.
 */
package guru.core.analytics.data.db

import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.offMain
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventDaoTest {

    /**
     * The defaults put the row in the current session with status 0. The first test shows
     * getAllEvents lists rows in that state.
     */
    private fun entity(id: String, priority: Int, at: Long, session: String = EventInfoStore.SESSION, status: Int = 0) =
        EventEntity(id, session, "{\"event\":\"$id\"}", "", priority, status, at, id, 10)

    private val dao by lazy { GuruAnalyticsDatabase.getInstance().eventDao() }

    @Before
    fun emptyDatabase() {
        // The database is a static of the JVM, shared by the tests of this class.
        GuruAnalyticsDatabase.initialize(RuntimeEnvironment.getApplication())
        // Clearing the tables is itself a database call, so it also runs on a background thread.
        offMain { GuruAnalyticsDatabase.getInstance().clearAllTables() }
    }

    @Test
    fun storedEventsComeBackByPriorityThenTimeAndAreMarked() = offMain {
        // A lower number loads first, so urgent (0) leads, then the priority 10 rows by time (100
        // before 300). Low (15) falls outside the limit of 3.
        dao.addEvents(listOf(entity("late", 10, 300), entity("early", 10, 100), entity("urgent", 0, 500), entity("low", 15, 50)))

        val loaded = dao.loadAndMarkUploadEvents(3)

        assertEquals(listOf("urgent", "early", "late"), loaded.map { it.id })
        // Marked rows are no longer waiting; only the fourth is left to load.
        assertEquals(listOf("low"), dao.getAllEvents().map { it.id })
        // Putting the three marked rows back to waiting makes all four listed again.
        dao.updateEventDefault(loaded)
        assertEquals(4, dao.getAllEvents().size)
    }

    @Test
    fun deleteExpiredEventsDeletesOldRowsAndResetsOtherSessions() = offMain {
        dao.addEvents(
            listOf(
                entity("old", 10, 100, status = 1),
                entity("otherSession", 10, 1_000, session = "previous", status = 1),
                entity("thisSession", 10, 1_000, status = 1)
            )
        )

        // With cutoff 500, old (at 100) is deleted. otherSession (at 1000, from an earlier
        // session) is reset to waiting. thisSession stays marked, so getAllEvents leaves it out.
        val (deleted, reset) = dao.deleteExpiredEvents(500)

        assertEquals(1, deleted)
        assertEquals(1, reset)
        assertEquals(listOf("otherSession"), dao.getAllEvents().map { it.id })
    }
}
