/*
 * Runs the SDK end to end as a JUnit test under Robolectric. It prepares what a device would give,
 * builds GuruAnalytics against a local CollectServer, sets ids, a screen and user properties, and
 * logs three events with two forced uploads. It then waits for level_end at the server and prints
 * what arrived along with the SDK's statistics, audit, properties and zipped logs. use closes the
 * server when run returns, even if waitUntil fails.
 */
package guru.core.analytics.example

import android.os.Environment
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.setNetwork
import guru.core.analytics.stubs.CollectServer
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.waitUntil
import java.util.zip.ZipFile
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/**
 * An app that uses the SDK, on Robolectric as its Android host, uploading to the collect-server
 * stand-in. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() = CollectServer().use { collect ->
        // What the app's startup and the device would give: WorkManager, a network, storage.
        val app = RuntimeEnvironment.getApplication()
        // WorkManager is set up before build(), so work the SDK enqueues has a test instance to go
        // to.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        setNetwork(app, up = true)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

        // The main process is this process's own name, so the SDK starts here; the 2-second period
        // keeps the wait below short.
        val analytics = GuruAnalytics.Builder(app)
            .setUploadEventBaseUrl(collect.url)
            .setMainProcess(AndroidUtils.getProcessName(app)!!)
            .setUploadPeriodInSeconds(2)
            .setXAppId("example-app")
            .setEventHandlerCallback { code, info -> println("[handler] $code ${info ?: ""}") }
            .build()

        analytics.setUid("player-7")
        analytics.setDeviceId("device-1")
        analytics.setScreen("level_select")
        analytics.setUserProperty("level", "3")
        analytics.setUserProperty("vip", "false")
        analytics.logEvent("level_start", itemCategory = "level", itemName = "forest", value = 3, parameters = mapOf("attempt" to 1))
        analytics.logEvent("coin_spent", value = 2.5, parameters = mapOf("item" to "shield", "count" to 2))
        // Asks for an upload now rather than at the next period; the second call does the same for
        // level_end.
        analytics.forceUpload("example")
        analytics.removeUserProperty("vip")
        analytics.logEvent("level_end", parameters = mapOf("result" to "win", "seconds" to 42))
        analytics.forceUpload("example")

        // Polls the received events until level_end, the last one logged, is among them.
        waitUntil(what = "level_end at the collect server") { collect.received.any { it["event"].asString == "level_end" } }
        println("\nEvents the collect server received:")
        collect.received.forEach { println("  ${collect.describe(it)}") }
        println("getEventsStatics: ${analytics.getEventsStatics()}")
        println("snapshotAnalyticsAudit: ${analytics.snapshotAnalyticsAudit()}")
        println("peakUserProperties: ${analytics.peakUserProperties()}")
        // zipLogs may return null, so entry names are listed only when a file came back.
        val zip = analytics.zipLogs(app)
        println("zipLogs: $zip ${zip?.let { file -> ZipFile(file).use { z -> z.entries().toList().map { it.name } } }}")
    }
}
