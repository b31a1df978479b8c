package guru.core.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Room refuses queries on the main thread, which under Robolectric is the test's own thread.
 */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().let { executor ->
    try {
        // get() blocks the test thread until the block finishes and rethrows its exception wrapped
        // in an ExecutionException.
        executor.submit(block).get()
    } finally {
        // Shut down even when the block throws, so no worker thread outlives the call.
        executor.shutdown()
    }
}

/**
 * Polls until the condition holds, failing after the timeout.
 */
fun waitUntil(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
    // The condition is checked before each sleep, so one that already holds returns at once; a
    // timeout can overshoot by up to 100 ms.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(100)
    }
}

/**
 * One upload as the test server saw it: the request, its un-gzipped JSON and whether it was
 * accepted.
 */
class Upload(val request: RecordedRequest, val json: JsonObject, val accepted: Boolean) {
    /**
     * Parsed again on each read; an upload without an "events" array throws here.
     */
    val events: List<JsonObject> get() = json.getAsJsonArray("events").map { it.asJsonObject }
}

/**
 * The collect server of the tests, on this machine: answers 200 with a Date header (shifted by
 * dateShiftMs), or 500 while failing is set.
 */
class UploadServer(private val dateShiftMs: Long = 0) : Dispatcher() {
    /**
     * The dispatcher is set before start() so the very first request reaches dispatch().
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val uploads = CopyOnWriteArrayList<Upload>()

    /**
     * Written by the test thread and read on MockWebServer's thread.
     */
    @Volatile
    var failing = false

    val url: String get() = server.url("/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Every upload body is read as gzip.
        val json = InputStreamReader(GZIPInputStream(request.body.inputStream())).use { JsonParser.parseReader(it).asJsonObject }
        // failing is read once, so the recorded flag always matches the code returned.
        val accepted = !failing
        uploads.add(Upload(request, json, accepted))
        if (!accepted) return MockResponse().setResponseCode(500)
        // The shift goes in as nanoseconds: 60_000 ms gives 60_000_000_000 ns, a Date one minute
        // ahead. RFC 1123 keeps only whole seconds.
        val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusNanos(dateShiftMs * 1_000_000))
        return MockResponse().setHeader("Date", date)
    }

    /**
     * Events of a batch answered 500 are left out. They count only once an upload carrying them is
     * accepted.
     */
    fun accepted(): List<JsonObject> = uploads.filter { it.accepted }.flatMap { it.events }

    fun acceptedNamed(name: String) = accepted().filter { it["event"].asString == name }

    fun awaitEvent(name: String, timeoutMs: Long = 15_000): JsonObject {
        waitUntil(timeoutMs, "event $name") { acceptedNamed(name).isNotEmpty() }
        // The earliest accepted match, in upload order.
        return acceptedNamed(name).first()
    }
}

/** The string, integer or double value of an event's parameter. */
fun JsonObject.param(key: String): JsonElement? = getAsJsonObject("param")[key]?.asJsonObject?.entrySet()?.single()?.value

/**
 * Sets the host's active network up (wifi with internet) or down, through Robolectric's shadows,
 * and tells the registered callbacks as the system would.
 */
fun setNetwork(context: Context, up: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (up) {
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    // When down, the capabilities carry no transport and no internet capability.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    // Callbacks run on the calling thread. The !! requires the shadow to have an active network.
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
}
