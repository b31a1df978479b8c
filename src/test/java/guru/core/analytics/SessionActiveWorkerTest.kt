package guru.core.analytics

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.utils.AndroidUtils
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A start with the network down: the session ping waits for ActiveWorker, which sends it once a
 * network is there; uploads go to the given IP (DNS mode 2).
 */
@RunWith(RobolectricTestRunner::class)
class SessionActiveWorkerTest {

    @Test
    fun sessionPingWaitsForTheNetworkAndStaticDnsReachesTheGivenIp() {
        val app = RuntimeEnvironment.getApplication()
        val server = UploadServer()
        val notices = CopyOnWriteArrayList<String?>()
        setNetwork(app, up = false)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        GuruAnalytics.Builder(app)
            // A host that no DNS knows: only the given IP reaches the server.
            .setUploadEventBaseUrl("http://collect.invalid:${server.server.port}/")
            .setDnsMode(2)
            .setUploadIpAddress(listOf("127.0.0.1"))
            .setMainProcess(AndroidUtils.getProcessName(app)!!)
            .setEventHandlerCallback { _, info -> notices.add(info) }
            .build()

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SessionActive").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        setNetwork(app, up = true)
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setInitialDelayMet(work.id)
            setAllConstraintsMet(work.id)
        }
        assertEquals("worker", server.awaitEvent("session_active").param("method")!!.asString)
        server.awaitEvent("guru_sdk_init")
        assertTrue(notices.any { it != null && it.startsWith("[Static]") })
    }
}
