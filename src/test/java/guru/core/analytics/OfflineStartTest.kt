package guru.core.analytics

import android.app.Application
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.utils.AndroidUtils
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The SDK started once for this JVM with the network down and the default upload period (45 s):
 * the session ping waits for ActiveWorker, uploads go to the given IP (DNS mode 2), and a forced
 * upload goes between the ticks.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineStartTest {

    companion object {
        val server = UploadServer()
        val notices = CopyOnWriteArrayList<String?>()
        var started: GuruAnalytics? = null
        lateinit var app: Application
    }

    @Before
    fun startOnce() {
        // The SDK is built once per JVM. Later tests reuse it as it stands.
        if (started != null) return
        app = RuntimeEnvironment.getApplication()
        // The network is down at build, so the session ping is left to the SessionActive work.
        setNetwork(app, up = false)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        started = GuruAnalytics.Builder(app)
            // A host that no DNS knows: only the given IP reaches the server.
            .setUploadEventBaseUrl("http://collect.invalid:${server.server.port}/")
            .setDnsMode(2)
            .setUploadIpAddress(listOf("127.0.0.1"))
            .setMainProcess(AndroidUtils.getProcessName(app)!!)
            .setEventHandlerCallback { _, info -> notices.add(info) }
            .build()
    }

    @Test
    fun sessionPingWaitsForTheNetworkAndStaticDnsReachesTheGivenIp() {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SessionActive").get().single()
        // The work is still held by its initial delay and network constraint.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        setNetwork(app, up = true)
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            // The test driver releases the delay and constraints, so the worker runs now.
            setInitialDelayMet(work.id)
            setAllConstraintsMet(work.id)
        }
        // method is "worker" here, against "start" when the network is up at build.
        assertEquals("worker", server.awaitEvent("session_active").param("method")!!.asString)
        server.awaitEvent("guru_sdk_init")
        // "[Static]" marks lookups through the given IP list of DNS mode 2.
        assertTrue(notices.any { it != null && it.startsWith("[Static]") })
    }

    @Test
    fun forceUploadSendsBetweenTicks() {
        setNetwork(app, up = true)
        Thread.sleep(6_000) // past the first tick; the next one is 45 s away
        started!!.logEvent("forced")
        val dao = GuruAnalyticsDatabase.getInstance().eventDao()
        // The test waits for the row, so forceUpload has a stored event to send.
        waitUntil(what = "the stored event") { offMain { dao.getAllEvents() }.any { it.event == "forced" } }
        // forceUpload returns true once the SDK is running in the main process.
        assertTrue(started!!.forceUpload("test"))
        // 5 s is far short of the 45 s period, so only the forced upload can deliver the event in
        // time.
        server.awaitEvent("forced", timeoutMs = 5_000)
    }
}
