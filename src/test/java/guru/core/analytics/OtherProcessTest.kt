package guru.core.analytics

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.impl.AnalyticsWorker
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock

/**
 * A process that is not the app's main one: the SDK does not start there, and the periodic worker
 * uploads what the main process stored, or asks for the session ping when that fails on a metered
 * network.
 */
@RunWith(RobolectricTestRunner::class)
class OtherProcessTest {

    companion object {
        // The process keeps the first repository it builds, so the worker tests share one server.
        val server = UploadServer()
    }

    /**
     * The application of this Robolectric run. Its process name is not "com.example.app".
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun nothingStartsOutsideTheMainProcess() {
        // A local server, so its request count covers only this test.
        val server = UploadServer()
        // GuruAnalytics.INSTANCE exists before any build, and forceUpload on it returns false.
        assertFalse(GuruAnalytics.INSTANCE.forceUpload("before start"))
        val analytics = GuruAnalytics.Builder(app)
            .setUploadEventBaseUrl(server.url)
            .setMainProcess("com.example.app")
            .build()
        assertFalse(analytics.forceUpload("other process"))
        assertFalse(GuruAnalyticsAudit.initialized)
        Thread.sleep(1_000)
        // After a second's wait, no request has reached the server.
        assertEquals(0, server.server.requestCount)
    }

    /** What the main process kept for its workers, and the stored events of the given names. */
    private fun keptSettingsAndEvents(vararg names: String): EventDao {
        PreferencesManager.getInstance(app).apply {
            uploadEventBaseUrl = server.url
            // DNS mode 2 with one listed IP, which the worker must take from preferences.
            dnsMode = 2
            uploadIpAddressList = "127.0.0.1"
        }
        GuruAnalyticsDatabase.initialize(app)
        // Initialized directly, because build() never runs in this process.
        EventInfoStore.initialize(app)
        val dao = GuruAnalyticsDatabase.getInstance().eventDao()
        offMain { dao.addEvents(names.map { EventInfoStore.deriveEvent(EventItem(it)) }) }
        return dao
    }

    @Test
    fun analyticsWorkerUploadsStoredEventsFromTheKeptSettings() {
        setNetwork(app, up = true)
        val dao = keptSettingsAndEvents("stored_1", "stored_2", "stored_3")

        val worker = TestListenableWorkerBuilder.from(app, AnalyticsWorker::class.java).build()
        assertTrue(worker.startWork().get() is ListenableWorker.Result.Success)

        // All three stored events arrive at the shared server.
        waitUntil(what = "stored events") { server.accepted().size == 3 }
        // The worker read DNS mode 2 from the kept settings.
        assertEquals(2, GuruAnalyticsAudit.dnsMode)
        waitUntil(what = "rows deleted") { offMain { dao.getAllEvents() }.isEmpty() }
    }

    @Test
    fun failedWorkerUploadOnAMeteredNetworkDispatchesTheSessionPing() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // A connected TYPE_MOBILE network, which Android treats as metered.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
        )
        // A fresh test WorkManager, so the SessionActive count below sees only this test's work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val dao = keptSettingsAndEvents("kept")
        // No session ping has gone out for 16 minutes, and this process counted no events.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
        server.failing = true
        try {
            val worker = TestListenableWorkerBuilder.from(app, AnalyticsWorker::class.java).build()
            // The worker reports success even though the upload was rejected.
            assertTrue(worker.startWork().get() is ListenableWorker.Result.Success)
        } finally {
            server.failing = false
        }

        // The rows are read and then deleted, so the shared database holds nothing for later
        // tests.
        val kept = offMain { dao.getAllEvents().also { dao.deleteEvents(it) } }
        // The rejected event is still stored.
        assertEquals(listOf("kept"), kept.map { it.event })
        // The failed upload on a metered network enqueued exactly one SessionActive work.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("SessionActive").get().size)
    }
}
