/*
 * Measures time in the foreground and reports it as EMERGENCE-priority guru_engagement events
 * through GuruAnalytics, also notifying EventHandler. start() marks the user active and polls
 * every 5 seconds. Each poll either saves the running duration to preferences or, once a minute
 * has passed, reports it and restarts the measurement. stop() reports the time since the last mark
 * and ends polling. The saved duration lets ensureInitialized report time from an earlier run that
 * was never reported.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.db.model.EventPriority
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.max

import timber.log.Timber

internal class FgHelper(context: Context) {
    private val preferencesManager: PreferencesManager by lazy {
        PreferencesManager.getInstance(
            context
        )
    }

    /**
     * Holds the elapsedRealtime of the last activation or report. Every duration is measured from
     * this value.
     */
    private val latestActiveAt = AtomicLong(SystemClock.elapsedRealtime())
    private var disposable: Disposable? = null
    private val initialized = AtomicBoolean(false)

    internal fun ensureInitialized() {
        // Runs once per instance. It reports the time since the last mark, at least 1 ms, plus any
        // duration saved by refresh, then clears the saved value. For example, 200 ms plus a saved
        // 30000 gives 30200.
        if (initialized.compareAndSet(false, true)) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val diff = elapsedRealtime - latestActiveAt.getAndSet(elapsedRealtime)
            val duration = max(1, diff) + (preferencesManager.totalDurationFgEvent ?: 0L)
            preferencesManager.totalDurationFgEvent = 0L
            if (duration > 0) logUserEngagement(duration)
        }
    }

    private fun refresh() {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val diff = elapsedRealtime - latestActiveAt.get()
        Timber.tag("FgHelper").d("refresh: $diff")
        // Below 60000 ms, the saved duration is overwritten with the current span rather than
        // added to. At or above that, the span is reported and the mark reset, so reports come
        // roughly every 60 to 65 seconds.
        if (diff < FG_REPORT_INTERVAL_MILLIS) {
            preferencesManager.totalDurationFgEvent = diff
        } else {
            userEngagement(elapsedRealtime = elapsedRealtime)
        }
    }

    fun start() {
        userActive()
    }

    fun stop() {
        userInactive()
    }

    private fun userActive() {
        ensureInitialized()
        latestActiveAt.set(SystemClock.elapsedRealtime())
        disposable?.dispose()
        disposable = Flowable
            .interval(FG_RECORD_INTERVAL_SECOND, FG_RECORD_INTERVAL_SECOND, TimeUnit.SECONDS)
            .onBackpressureDrop()
            .subscribeOn(scheduler)
            .subscribe({ refresh() }, { Timber.tag("FgHelper").e(it) })
        GuruAnalyticsAudit.fgHelperInitialized = true
    }

    private fun userInactive() {
        // The report is made before disposing, because userEngagement returns early once
        // disposable is null.
        userEngagement(SystemClock.elapsedRealtime())
        disposable?.dispose()
        disposable = null
    }

    private val isActive: Boolean
        get() = disposable != null

    private fun userEngagement(elapsedRealtime: Long) {
        if (!isActive) {
            Timber.tag("FgHelper").w("inactive fg helper")
            return
        }
        val latestActiveMillis = latestActiveAt.getAndSet(elapsedRealtime)
        // Only positive spans are reported. The saved duration is then cleared because it is now
        // covered by the report.
        if (elapsedRealtime > latestActiveMillis) {
            logUserEngagement(elapsedRealtime - latestActiveMillis)
            preferencesManager.totalDurationFgEvent = 0L
        }
    }

    private fun logUserEngagement(duration: Long) {
        Timber.tag("FgHelper").w("[GURU ENGAGEMENT] duration: $duration")
        val params = mapOf("duration" to duration)
        GuruAnalytics.INSTANCE.logEvent("guru_engagement", parameters = params, options = AnalyticsOptions(EventPriority.EMERGENCE))
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, params)
    }

    private companion object {
        private const val FG_REPORT_INTERVAL_MILLIS: Long = 60_000L
        private const val FG_RECORD_INTERVAL_SECOND = 5L
        /**
         * This scheduler is shared by all instances, so their polling ticks run one at a time.
         */
        private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    }
}
