/*
 * Turns analytics events and user properties into stored event records on one background thread,
 * and signals when stored events should be uploaded. Events delivered before start() are queued
 * with their arrival time. They are replayed, with their age, once start() has dispatched the
 * session_start, first_open and init-complete events. Each dispatch writes the event to the
 * database, increments a persisted counter and may emit on forceFlowable, which also fires when
 * network availability changes. initialize() must run before any dispatch, because dispatch and
 * the lifecycle events read the preferences manager it sets.
 */
package guru.core.analytics.impl

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock

import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventPriority
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.Connectivity

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * this class is responsible for following things
 * 1. dispatch all events
 */
internal data object EventSink {

    /****************************************************************************
     * Emitter
     */
    private val forceTriggerSubject = PublishSubject.create<String>()
    /**
     * Emits the reason string for each upload trigger. With DROP backpressure, triggers that
     * arrive while a subscriber cannot keep up are discarded, not buffered. Subscribers only see
     * triggers sent after they subscribe.
     */
    val forceFlowable: Flowable<String>
        get() = forceTriggerSubject.toFlowable(BackpressureStrategy.DROP)

    /****************************************************************************
     * Managers
     */
    private lateinit var preferencesManager: PreferencesManager

    /****************************************************************************
     * Connectivity
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var connectivity: Connectivity

    @SuppressLint("CheckResult")
    fun initialize(context: Context, host: String) {
        // Both fields are set before logSdkInit queues its dispatch, which needs the preferences
        // manager to count the event.
        preferencesManager = PreferencesManager.getInstance(context)
        connectivity = Connectivity.of(context)
        logSdkInit(host)
        // Each value is compared with the last one seen, which starts as false. The first report
        // of an available network triggers an upload, while repeated equal values do not.
        connectivity.networkAvailableFlowable
            .subscribe { available ->
                val latest = latestNetworkAvailable.getAndSet(available)
                if (latest != available) {
                    Timber.d("Network available: $available")
                    forceUpload("NETWORK_AVAILABLE")
                }
            }
    }

    private val pendingEvents = ConcurrentLinkedDeque<PendingEvent>()
    /**
     * Drains the queue in arrival order and passes each event's age as elapsed. For example, an
     * event queued at 1000 ms and drained at 4500 ms gets 3500. It is called only from start(), on
     * the delivery thread.
     */
    private fun dispatchPendingEvent() {
        Timber.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        if (pendingEvents.isNotEmpty()) {
            // poll() returns null once the queue is empty, and the elvis break ends the loop.
            while (true) {
                pendingEvents.poll()?.apply {
                    dispatch(item, options, SystemClock.elapsedRealtime() - at)
                } ?: break
            }
        }
    }

    /****************************************************************************
     * Init
     */
    private val started = AtomicBoolean(false)
    fun start() {
        // Running on the delivery executor orders this after any deliverEvent calls already
        // submitted. Those calls saw started as false and queued their events, so the drain below
        // picks them all up. compareAndSet makes later calls do nothing.
        deliver {
            if (started.compareAndSet(false, true)) {
                Timber.d("EventDispatcher started!")
                logSessionStart()
                logFirstOpen()
                logSdkInitCompleted()
                dispatchPendingEvent()
                GuruAnalyticsAudit.eventDispatcherStarted = true
            }
        }
    }

    // region Dispatch //////////////////////////////////////////////////////////

    private val deliverExecutor = Executors.newSingleThreadExecutor()
    /**
     * A single-thread executor runs property writes, event dispatches and lifecycle events one at
     * a time, in submission order.
     */
    private fun deliver(runnable: Runnable) {
        deliverExecutor.execute(runnable)
    }

    fun deliverProperty(name: String, value: String) {
        // Going through the same queue means the property is set before any event delivered after
        // this call is derived.
        deliver { EventInfoStore.setUserProperty(name, value) }
    }

    fun removeProperties(keys: Set<String>) {
        deliver { EventInfoStore.removeUserProperties(keys) }
    }

    /****************************************************************************
     * Events
     */
    fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        deliver {
            // The started check runs on the delivery thread, so it cannot interleave with start()
            // draining the pending queue.
            if (started.get()) {
                Timber.d("EventDispatcher deliverEvent!")
                dispatch(item, options)
            } else {
                Timber.d("EventDispatcher deliverEvent pending!")
                pendingEvents.offer(PendingEvent(item, options))
            }
        }
    }

    private fun increaseEventCount(): Int {
        // The total persists across launches, with a missing value counted as 0. The in-memory
        // audit counters are updated alongside it.
        val total = (preferencesManager.eventCountAll ?: 0) + 1
        preferencesManager.eventCountAll = total
        GuruAnalyticsAudit.total = total
        GuruAnalyticsAudit.sessionTotal++
        return total
    }

    /**
     * elapsed is passed through to deriveEvent. It is 0 for live events and the queued age for
     * replayed ones.
     */
    private fun dispatch(item: EventItem, options: AnalyticsOptions, elapsed: Long = 0) {
        val event = EventInfoStore.deriveEvent(
            item,
            options.priority,
            elapsed = elapsed
        )
        GuruAnalyticsDatabase.getInstance().eventDao().addEvent(event)
        val delivered = increaseEventCount()
        // EMERGENCE priority is treated as urgent: it is stored like any other event but triggers
        // an upload right away.
        if (options.priority == EventPriority.EMERGENCE) {
            EventEngine.logInfo("EMERGENCE: ${item.eventName} forceUpload")
            forceUpload("EMERGENCE")
        } else if (delivered and 0b0001_1111 == 0b0001_1111) {
            EventEngine.logInfo("Already delivered $delivered events!! forceUpload")
            forceUpload("DELIVERED")
        }
    }

    /**
     * PublishSubject delivers the signal to current subscribers on the calling thread.
     */
    fun forceUpload(scene: String = "unknown") {
        forceTriggerSubject.onNext(scene)
    }


    private val latestNetworkAvailable = AtomicBoolean(false)

    /****************************************************************************
     * FIRST_OPEN
     */
    private fun logFirstOpen() {
        // Only an explicit true counts as a first open. The flag is cleared after the event is
        // stored, so the event is not sent again on later starts.
        if (preferencesManager.isFirstOpen == true) {
            dispatch(
                EventItem("first_open"),
                AnalyticsOptions(EventPriority.EMERGENCE),
                AnchorAt.elapsedAt("SESSION_START")
            )
            preferencesManager.isFirstOpen = false
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FIRST_OPEN)
        }
    }

    /****************************************************************************
     * SESSION_START
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

    /**
     * The count resets to 1 when the stored yyyyMMdd date differs from today's, and otherwise
     * increments. For example, the third start on the same day sends session_number 3, and the
     * first start on a new day sends 1.
     */
    private fun logSessionStart() {
        var sessionDate = preferencesManager.sessionDate ?: ""
        val date = Date()
        var sessionCount = preferencesManager.sessionCount ?: 0
        if (sessionDate != dateFormat.format(date)) {
            sessionCount = 1
            preferencesManager.sessionDate = dateFormat.format(date)
        } else {
            ++sessionCount
        }
        preferencesManager.sessionCount = sessionCount
        dispatch(
            EventItem(
                "session_start",
                params = mapOf("session_number" to sessionCount)
            ),
            AnalyticsOptions(EventPriority.EMERGENCE),
            AnchorAt.elapsedAt("SESSION_START")
        )
    }

    /****************************************************************************
     * SDK_INIT
     */
    private fun logSdkInit(host: String) {
        // Queued as the first task from initialize() and not gated by started, so guru_sdk_init is
        // stored directly rather than held as a pending event. The audit counters are read when
        // the task runs.
        deliver {
            dispatch(
                EventItem(
                    "guru_sdk_init",
                    params = mapOf(
                        "host" to host,
                        "total_events" to GuruAnalyticsAudit.total,
                        "deleted_events" to GuruAnalyticsAudit.deleted,
                        "uploaded_events" to GuruAnalyticsAudit.uploaded
                    )
                ),
                AnalyticsOptions(EventPriority.EMERGENCE),
                AnchorAt.elapsedAt("SDK_INIT")
            )
        }
    }

    private fun logSdkInitCompleted() {
        // Runs inside start(), so the reported duration covers the span from the SDK_INIT anchor
        // to the SDK_INIT_COMPLETED anchor.
        dispatch(
            EventItem(
                "guru_sdk_init_complete",
                params = mapOf("duration" to AnchorAt.diffAt("SDK_INIT", "SDK_INIT_COMPLETED"))
            ), AnalyticsOptions(EventPriority.EMERGENCE),
            AnchorAt.elapsedAt("SDK_INIT_COMPLETED")
        )
    }

    // endregion ////////////////////////////////////////////////////////////////////
}
