/*
 * Starts the SDK once per JVM against an UploadServer whose clock runs a day ahead. Each test then
 * checks through the public API what reaches the server: session events, logged fields, ids, user
 * properties, gzip batches, retries, held-back uploads, counts, handler codes, the audit, log zips
 * and periodic work. startOnce runs before every test but builds the SDK only the first time;
 * later calls just restore the network and storage. The server, every handler notice and the
 * instance live in the companion and are shared by all tests. So each test looks for events by its
 * own names and waits with awaitEvent or waitUntil rather than relying on order.
 */
package guru.core.analytics

import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.utils.AndroidUtils
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock

/**
 * The SDK started once for this JVM, as an app starts it, against an upload server on this
 * machine; each test drives one job through the public API.
 */
@RunWith(RobolectricTestRunner::class)
class GuruAnalyticsTest {

    companion object {
        /**
         * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        private const val DAY = 24L * 60 * 60 * 1000
        /**
         * Passed to setBatchLimit; with at most 5 events per upload, the 12 batch events need at
         * least three uploads.
         */
        private const val BATCH_LIMIT = 5

        // The server's clock runs a day ahead, so calibrated event times show it.
        val server = UploadServer(dateShiftMs = DAY)
        /**
         * Every handler code with its info. A copy-on-write list lets the test thread read it
         * while the handler adds to it.
         */
        val notices = CopyOnWriteArrayList<Pair<Int, String?>>()
        /**
         * Null until the first build; once set, later startOnce calls skip setup.
         */
        var started: GuruAnalytics? = null
        lateinit var app: Application
    }

    @Before
    fun startOnce() {
        // The host's part: network and storage (Robolectric resets them between tests), WorkManager.
        if (started != null) return hostIsUp()
        // Reached only on the first test; app stays in the companion for the tests that skip this.
        app = RuntimeEnvironment.getApplication()
        hostIsUp()
        // Initialized before build, so the periodic work asked for by isInitPeriodicWork(true) has
        // a WorkManager to go to.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // What an earlier run left behind: ids in preferences, events 8 and 5 days old.
        PreferencesManager.getInstance(app).apply {
            userId = "restored-uid"
            adjustId = "restored-adjust"
        }
        // The database is opened before the SDK starts, so these old rows are stored before its
        // first expiry pass and upload.
        GuruAnalyticsDatabase.initialize(app)
        offMain {
            GuruAnalyticsDatabase.getInstance().eventDao().addEvents(
                listOf(
                    EventInfoStore.deriveEvent(EventItem("eight_days_old"), elapsed = 8 * DAY),
                    EventInfoStore.deriveEvent(EventItem("five_days_old"), elapsed = 5 * DAY)
                )
            )
        }
        // A 1-second upload period keeps the waits short. Expiry is 3 days, yet five_days_old is
        // still uploaded, because a 7-day floor applies: 8 > 7 deletes one row, 5 < 7 keeps the
        // other. Setup waits for handler code 25, 26 or 27 before any test runs.
        started = GuruAnalytics.Builder(app)
            .setUploadEventBaseUrl(server.url)
            .setBatchLimit(BATCH_LIMIT)
            .setUploadPeriodInSeconds(1)
            .setEventExpiredInDays(3)
            .isDebug(true)
            .setXAppId("app-42")
            .setXDeviceInfo("device-info")
            .setMainProcess(AndroidUtils.getProcessName(app)!!)
            .isEnableCronet(true)
            .isInitPeriodicWork(true)
            .setEventHandlerCallback { code, info -> notices.add(code to info) }
            .build()
        // Play services answers Cronet's request on the main looper.
        waitUntil(what = "Cronet's answer") { shadowOf(Looper.getMainLooper()).idle(); codes().any { it in 25..27 } }
    }

    private fun hostIsUp() {
        // Runs before build on the first test too, so the SDK starts with the network up and
        // storage mounted.
        setNetwork(app, up = true)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Robolectric gives each test a new external folder: removable storage keeps the logs in
        // the app's files folder, which stays.
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true)
    }

    private val analytics get() = started!!

    /**
     * Only the codes, without their info strings.
     */
    private fun codes() = notices.map { it.first }

    @Test
    fun startStoresAndUploadsTheSessionEvents() {
        // The four events of a first start, each awaited until it has been accepted.
        for (name in listOf("guru_sdk_init", "session_start", "first_open", "guru_sdk_init_complete")) {
            server.awaitEvent(name)
        }
        // The init event records the host it uploads to.
        assertEquals(server.server.hostName, server.awaitEvent("guru_sdk_init").param("host")!!.asString)
        assertTrue(codes().contains(1)) // STATE_INITIALIZED
        // Cleared once first_open has gone out.
        assertFalse(PreferencesManager.getInstance(app).isFirstOpen!!)
    }

    @Test
    fun logEventStoresItsFieldsAndUploadsThem() {
        // Positional order is itemCategory, itemName, value, then parameters.
        analytics.logEvent("purchase", "coins", "pack_1", 9.5, mapOf("count" to 3))
        analytics.logEvent("purchase_done", parameters = mapOf("result" to "ok"))

        val event = server.awaitEvent("purchase")
        assertEquals("coins", event.param("item_category")!!.asString)
        assertEquals("pack_1", event.param("item_name")!!.asString)
        assertEquals(9.5, event.param("value")!!.asDouble, 0.0)
        assertEquals(3, event.param("count")!!.asInt)
        assertNotNull(event.param("screen_name"))
        // The session id sent is the hash code of EventInfoStore.SESSION.
        assertEquals(EventInfoStore.SESSION.hashCode(), event.param("session_id")!!.asInt)
        // guru_anm is set to default without this test setting it.
        assertEquals("default", event.getAsJsonObject("properties")["guru_anm"].asString)
        assertNotNull(event.getAsJsonObject("info")["uid"])
        assertEquals("ok", server.awaitEvent("purchase_done").param("result")!!.asString)

        // Rejected names: empty, a leading digit, a dash, 129 characters, and the name test.
        for (bad in listOf("", "1st", "with-dash", "a".repeat(129), "test")) {
            assertThrows(bad, IllegalArgumentException::class.java) { analytics.logEvent(bad) }
        }
        // 128 characters passes, so 128 is the inclusive limit.
        analytics.logEvent("a".repeat(128))
    }

    @Test
    fun uploadsGzipBatchesAndKeepsRejectedRows() {
        // Counts are cumulative for the JVM, since other tests upload too, so the check compares
        // against this baseline.
        val before = analytics.getEventsStatics().eventCountUploaded
        for (i in 1..12) analytics.logEvent("batch_$i")
        for (i in 1..12) server.awaitEvent("batch_$i")

        // The first upload holding batch_1, used to check the request's path, method and headers.
        val upload = server.uploads.first { up -> up.events.any { it["event"].asString == "batch_1" } }
        assertEquals("/event", upload.request.path)
        assertEquals("POST", upload.request.method)
        assertEquals("gzip", upload.request.getHeader("Content-Encoding"))
        assertEquals("event", upload.request.getHeader("x_event_type"))
        assertEquals("app-42", upload.request.getHeader("X-APP-ID"))
        assertEquals("device-info", upload.request.getHeader("X-DEVICE-INFO"))
        // The body is JSON with version 10 and device info naming this package.
        assertEquals(10, upload.json["version"].asInt)
        assertEquals(app.packageName, upload.json.getAsJsonObject("deviceInfo")["appId"].asString)
        // Holds for every upload the server has seen, from any test.
        assertTrue(server.uploads.all { it.events.size <= BATCH_LIMIT })
        waitUntil(what = "uploaded count") { analytics.getEventsStatics().eventCountUploaded >= before + 12 }

        // A rejected batch stays stored and goes again later.
        server.failing = true
        // With the server failing, this event's upload is rejected.
        analytics.logEvent("rejected_once")
        waitUntil(what = "a rejected upload") { server.uploads.any { up -> !up.accepted && up.events.any { it["event"].asString == "rejected_once" } } }
        // After the rejection the row is still in the database.
        assertTrue(offMain { GuruAnalyticsDatabase.getInstance().eventDao().getAllEvents() }.any { it.event == "rejected_once" })
        server.failing = false
        server.awaitEvent("rejected_once")
        // The row goes only after the server accepts it.
        waitUntil(what = "the row's deletion") { offMain { GuruAnalyticsDatabase.getInstance().eventDao().getAllEvents() }.none { it.event == "rejected_once" } }
    }

    @Test
    fun disabledUploadHoldsEventsBack() {
        analytics.setEnableUpload(false)
        try {
            // Three seconds is three upload periods at the 1-second setting.
            Thread.sleep(500) // lets an upload that was already let through load its rows
            analytics.logEvent("held_back")
            Thread.sleep(3_000)
            assertTrue(server.acceptedNamed("held_back").isEmpty())
            // Code 16 is the notice for setEnableUpload.
            assertTrue(codes().contains(16)) // ENABLE_UPLOAD
        } finally {
            // Re-enabled in finally, so a failed assertion does not hold back later tests.
            analytics.setEnableUpload(true)
        }
        // Once re-enabled the held event still goes out: it was held, not dropped.
        server.awaitEvent("held_back")
    }

    @Test
    fun userPropertiesRideOnEventsUntilRemoved() {
        analytics.setUserProperty("coins", "10")
        analytics.setUserProperty("gems", "2")
        analytics.setUserProperty("hp", "3")
        // gems and hp are removed by the single and the set form of removal.
        analytics.removeUserProperty("gems")
        analytics.removeUserProperties(setOf("hp"))
        analytics.logEvent("with_properties")

        val properties = server.awaitEvent("with_properties").getAsJsonObject("properties")
        assertEquals("10", properties["coins"].asString)
        assertNull(properties["gems"])
        assertNull(properties["hp"])
        // peakUserProperties answers at once, on the calling thread.
        assertEquals("10", analytics.peakUserProperties()["coins"])

        val latch = CountDownLatch(1)
        var seen: Map<String, String?>? = null
        var thread: Thread? = null
        // getUserProperties answers through a callback; the latch waits up to 5 s for it.
        analytics.getUserProperties { seen = it; thread = Thread.currentThread(); latch.countDown() }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertEquals("10", seen!!["coins"])
        // The callback does not run on the main looper's thread.
        assertNotEquals(Looper.getMainLooper().thread, thread)

        // Rejected keys: empty, a leading digit, a space, and 25 characters.
        for (bad in listOf("", "9lives", "has space", "k".repeat(25))) {
            assertThrows(bad, IllegalArgumentException::class.java) { analytics.setUserProperty(bad, "x") }
        }
    }

    @Test
    fun idsGoOnEventsAndIntoPreferences() {
        analytics.setDeviceId("device-1")
        analytics.setUid("uid-1")
        analytics.setAdId("ad-1")
        analytics.setFirebaseId("firebase-1")
        // An empty id is passed for adjustId.
        analytics.setAdjustId("")
        analytics.logEvent("with_ids")

        val info = server.awaitEvent("with_ids").getAsJsonObject("info")
        assertEquals("device-1", info["deviceId"].asString)
        assertEquals("uid-1", info["uid"].asString)
        assertEquals("ad-1", info["adId"].asString)
        assertEquals("firebase-1", info["firebaseId"].asString)
        // Restored from the last run, and kept: an empty id is ignored.
        assertEquals("restored-adjust", info["adjustId"].asString)
        // The new ids are also written to preferences, where a later start finds them.
        val prefs = PreferencesManager.getInstance(app)
        assertEquals("uid-1", prefs.userId)
        assertEquals("device-1", prefs.deviceId)
        assertEquals("restored-adjust", prefs.adjustId)
    }

    @Test
    fun screenNameGoesOnLaterEvents() {
        analytics.setScreen("settings")
        analytics.logEvent("on_settings")
        assertEquals("settings", server.awaitEvent("on_settings").param("screen_name")!!.asString)
    }

    @Test
    fun newBaseUrlTakesLaterUploads() {
        // An empty base URL is rejected before anything changes.
        assertThrows(IllegalArgumentException::class.java) { analytics.setUploadEventBaseUrl(app, "") }
        val other = UploadServer()
        analytics.setUploadEventBaseUrl(app, other.url)
        try {
            analytics.logEvent("to_other_server")
            other.awaitEvent("to_other_server")
            assertEquals(other.url, PreferencesManager.getInstance(app).uploadEventBaseUrl)
        } finally {
            // Restored in finally so later tests upload to the shared server again.
            analytics.setUploadEventBaseUrl(app, server.url)
        }
    }

    @Test
    fun staticsCountAndClear() {
        val before = analytics.getEventsStatics()
        analytics.logEvent("counted")
        server.awaitEvent("counted")
        // Waits for both counters to pass the baseline, since counting lags the upload.
        waitUntil(what = "counts") {
            analytics.getEventsStatics().let { it.eventCountAll > before.eventCountAll && it.eventCountUploaded > before.eventCountUploaded }
        }
        // clearStatistic zeroes all three counters at once.
        analytics.clearStatistic(app)
        assertEquals(0, analytics.getEventsStatics().eventCountAll)
        assertEquals(0, analytics.getEventsStatics().eventCountUploaded)
        assertEquals(0, analytics.getEventsStatics().eventCountDeleted)
    }

    @Test
    fun removedHandlerHearsNothingMore() {
        val heard = CopyOnWriteArrayList<Int>()
        val handler: (Int, String?) -> Unit = { code, _ -> heard.add(code) }
        analytics.addEventHandler(handler)
        // setEnableUpload(true) sends code 16 even when upload is already enabled, which gives the
        // handler something to hear.
        analytics.setEnableUpload(true)
        assertTrue(heard.contains(16))
        analytics.removeEventHandler(handler)
        heard.clear()
        // Same call after removal; the removed handler must record nothing.
        analytics.setEnableUpload(true)
        assertTrue(heard.isEmpty())
    }

    @Test
    fun auditSnapshotIsJson() {
        server.awaitEvent("guru_sdk_init")
        val audit = JsonParser.parseString(analytics.snapshotAnalyticsAudit()).asJsonObject
        assertTrue(audit["initialized"].asBoolean)
        assertTrue(audit["engineInitialized"].asBoolean)
        // 0 because no DNS mode was set at start.
        assertEquals(0, audit["dnsMode"].asInt)
        // The server listens on this machine, so its address is 127.0.0.1.
        assertTrue(audit["serverIp"].asString.contains("127.0.0.1"))
        assertTrue(audit["total"].asInt > 0)
    }

    @Test
    fun zipLogsZipsTheLogFolder() {
        val zip = analytics.zipLogs(app)
        assertNotNull(zip)
        // The zip holds an entry starting with main.log.
        assertTrue(ZipFile(zip!!).use { file -> file.entries().toList().any { it.name.startsWith("main.log") } })
        // The logs are in the app's files folder, which stays without external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        try {
            // Still returns a zip after external storage is reported removed.
            assertNotNull(analytics.zipLogs(app))
        } finally {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        }
    }

    @Test
    fun debugFlagIsTheOneGivenAtStart() {
        assertTrue(analytics.isDebug())
    }

    @Test
    fun periodicUploadWorkIsEnqueued() {
        val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AnalyticsUploader").get()
        // Exactly one unique work named AnalyticsUploader, tagged with the same name.
        assertEquals(1, works.size)
        assertTrue(works[0].tags.contains("AnalyticsUploader"))
    }

    @Test
    fun sessionActiveIsSentAtStartWithTheNetworkUp() {
        val active = server.awaitEvent("session_active")
        // With the network up at start, the ping is sent with method start, not by the worker.
        assertEquals("start", active.param("method")!!.asString)
        assertEquals("success", active.param("item_category")!!.asString)
    }

    @Test
    fun foregroundTimeIsLoggedAsEngagement() {
        // The process lifecycle is driven directly: resume, then pause 300 ms later on
        // Robolectric's clock.
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        ShadowSystemClock.advanceBy(300, TimeUnit.MILLISECONDS)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // The engagement event's duration covers at least the 300 ms between resume and pause.
        waitUntil(what = "engagement") { server.acceptedNamed("guru_engagement").any { it.param("duration")!!.asLong >= 300 } }
        // Code 24 is the notice for the pause.
        assertTrue(codes().contains(24)) // LIFECYCLE_PAUSE
    }

    @Test
    fun defaultDnsLookupIsReported() {
        server.awaitEvent("guru_sdk_init")
        // Code 1003 with info starting [Custom] reports the DNS lookup of the default mode.
        assertTrue(notices.any { it.first == 1003 && it.second!!.startsWith("[Custom]") }) // EVENT_LOOKUP
    }

    @Test
    fun cronetWithoutPlayServicesFallsBackToOkHttp() {
        // Code 26 must be among the notices; the init event arriving afterwards shows uploads
        // still work.
        assertTrue(codes().toString(), codes().contains(26))
        server.awaitEvent("guru_sdk_init")
    }

    @Test
    fun expiredEventsAreDeletedWithASevenDayFloor() {
        server.awaitEvent("five_days_old")
        assertTrue(codes().contains(12)) // DELETE_EXPIRED
        // eight_days_old is neither uploaded nor left in the database.
        assertTrue(server.acceptedNamed("eight_days_old").isEmpty())
        assertTrue(offMain { GuruAnalyticsDatabase.getInstance().eventDao().getAllEvents() }.none { it.event == "eight_days_old" })
    }

    @Test
    fun serverDateCalibratesEventTime() {
        server.awaitEvent("guru_sdk_init")
        analytics.logEvent("calibrated")
        val timestamp = server.awaitEvent("calibrated")["timestamp"].asLong
        // The server is a day ahead, so a calibrated timestamp is about now + 86,400,000; the
        // 60,000 ms slack covers the time between logging and this check.
        assertTrue(timestamp > System.currentTimeMillis() + DAY - 60_000)
    }
}
