/*
 * Runs ActiveWorker in a process where only preferences were set up. It checks that the worker
 * uploads a session_active event carrying the uid and firebase id kept there, to the base URL kept
 * there.
 */
package guru.core.analytics

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.impl.ActiveWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * ActiveWorker in a fresh process, where nothing of the SDK was set up before it.
 */
@RunWith(RobolectricTestRunner::class)
class ActiveWorkerTest {

    @Test
    fun sessionPingCarriesTheIdsTheMainProcessKept() {
        val app = RuntimeEnvironment.getApplication()
        val server = UploadServer()
        setNetwork(app, up = true)
        // Only preferences are prepared, as the main process would have left them; the worker has
        // to find the URL and ids there.
        PreferencesManager.getInstance(app).apply {
            uploadEventBaseUrl = server.url
            userId = "kept-uid"
            firebaseId = "kept-fid"
        }
        val worker = TestListenableWorkerBuilder.from(app, ActiveWorker::class.java).build()
        // startWork runs the worker; get blocks until its result.
        assertTrue(worker.startWork().get() is ListenableWorker.Result.Success)

        val ping = server.awaitEvent("session_active")
        assertEquals("kept-uid", ping.param("uid")!!.asString)
        assertEquals("kept-fid", ping.param("fid")!!.asString)
    }
}
