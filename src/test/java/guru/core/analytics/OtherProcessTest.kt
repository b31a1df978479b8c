package guru.core.analytics

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.impl.AnalyticsWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A process that is not the app's main one: the SDK does not start there, and the periodic worker
 * uploads what the main process stored.
 */
@RunWith(RobolectricTestRunner::class)
class OtherProcessTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun nothingStartsOutsideTheMainProcess() {
        val server = UploadServer()
        assertFalse(GuruAnalytics.INSTANCE.forceUpload("before start"))
        val analytics = GuruAnalytics.Builder(app)
            .setUploadEventBaseUrl(server.url)
            .setMainProcess("com.example.app")
            .build()
        assertFalse(analytics.forceUpload("other process"))
        assertFalse(GuruAnalyticsAudit.initialized)
        Thread.sleep(1_000)
        assertEquals(0, server.server.requestCount)
    }

    @Test
    fun analyticsWorkerUploadsStoredEventsFromTheKeptSettings() {
        val server = UploadServer()
        setNetwork(app, up = true)
        // What the main process kept for its workers.
        PreferencesManager.getInstance(app).apply {
            uploadEventBaseUrl = server.url
            dnsMode = 2
            uploadIpAddressList = "127.0.0.1"
        }
        GuruAnalyticsDatabase.initialize(app)
        EventInfoStore.initialize(app)
        val dao = GuruAnalyticsDatabase.getInstance().eventDao()
        offMain { dao.addEvents((1..3).map { EventInfoStore.deriveEvent(EventItem("stored_$it")) }) }

        val worker = TestListenableWorkerBuilder.from(app, AnalyticsWorker::class.java).build()
        assertTrue(worker.startWork().get() is ListenableWorker.Result.Success)

        waitUntil(what = "stored events") { server.accepted().size == 3 }
        assertEquals(2, GuruAnalyticsAudit.dnsMode)
        waitUntil(what = "rows deleted") { offMain { dao.getAllEvents() }.isEmpty() }
    }
}
