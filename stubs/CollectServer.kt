/*
 * Stand-in for the analytics collect server that the SDK uploads to, for the example on this
 * machine: a JDK HTTP server that takes POST /event, un-gzips each batch, prints its events and
 * answers 200 with a Date header, as the real server does.
 */
package guru.core.analytics.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class CollectServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Every event received, in the order the batches came. */
    val received = CopyOnWriteArrayList<JsonObject>()

    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/event", ::collect)
        server.start()
    }

    private fun collect(exchange: HttpExchange) = exchange.use {
        if (it.requestMethod != "POST") return@use it.sendResponseHeaders(405, -1)
        val batch = try {
            val body = it.requestBody.readBytes()
            val json = if (it.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(body.inputStream()).readBytes() else body
            JsonParser.parseString(json.toString(Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            return@use it.sendResponseHeaders(400, -1)
        }
        val events = batch.getAsJsonArray("events").map { event -> event.asJsonObject }
        println("[collect] batch of ${events.size} from ${it.requestHeaders.getFirst("X-APP-ID")} (version ${batch["version"]})")
        events.forEach { event -> println("[collect]   ${describe(event)}") }
        received.addAll(events)
        it.responseHeaders.add("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
        it.sendResponseHeaders(200, -1)
    }

    /** name, then each parameter's one value (string, integer or double), then the user properties. */
    fun describe(event: JsonObject): String {
        val params = event.getAsJsonObject("param").entrySet().joinToString(", ") { (key, value) ->
            "$key=${value.asJsonObject.entrySet().firstOrNull()?.value}"
        }
        return "${event["event"].asString} params{$params} properties${event["properties"]}"
    }

    override fun close() = server.stop(0)
}
