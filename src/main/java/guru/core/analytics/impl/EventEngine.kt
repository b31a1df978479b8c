/*
 * Moves stored analytics events to the server and keeps running counts of what was uploaded and
 * deleted. start runs once: it deletes expired rows, reports a session_active event directly or
 * through a WorkManager job, then after an optional delay begins polling. pollEvents merges a
 * periodic timer with EventSink's force signal, and each emission that finds uploads enabled and
 * the network up calls uploadEvents. uploadEvents loads up to 256 rows on the database thread,
 * splits them into batches of batchLimit, posts each batch, deletes the batches the server
 * accepted and passes failed batches to updateEventDefault. Totals live in PreferencesManager and
 * GuruAnalyticsAudit, are updated by both the expiry and upload paths, and each outcome is
 * reported to EventHandler.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventPriority
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.ApiParamUtils
import guru.core.analytics.utils.Connectivity
import guru.core.analytics.utils.DateTimeUtils
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.min
import timber.log.Timber

/**
 * batchLimit sets the size of each upload request, uploadPeriodInSeconds the gap between periodic
 * upload attempts, and eventExpiredInDays the age beyond which validateEvents deletes stored
 * events.
 */
class EventEngine(
    private val context: Context,
    private val batchLimit: Int = DEFAULT_BATCH_LIMIT,
    private val uploadPeriodInSeconds: Long = DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
    private val eventExpiredInDays: Int = DEFAULT_EVENT_EXPIRED_IN_DAYS,
    private val guruRepository: GuruRepository
) {

    private val preferencesManager: PreferencesManager by lazy {
        PreferencesManager.getInstance(context)
    }
    private val connectivity: Connectivity by lazy {
        Connectivity.of(context)
    }

    private val lifecycleMonitor: AppLifecycleMonitor = AppLifecycleMonitor(context)

    private var compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Lets start run its body only once; later calls see true and return at once.
     */
    internal val started: AtomicBoolean = AtomicBoolean(false)

    /**
     * Read on every poll tick, so false stops new uploads while stored events stay in the
     * database.
     */
    private var enableUpload: Boolean = true

    fun setEnableUpload(enable: Boolean) {
        enableUpload = enable
        val extMap = mapOf(
            "enable" to enable
        )
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ENABLE_UPLOAD, extMap)
    }


    companion object {
        private const val TAG = "UploadEvents"
        const val DEFAULT_UPLOAD_PERIOD_IN_SECONDS: Long = 45
        const val DEFAULT_BATCH_LIMIT = 25
        const val DEFAULT_EVENT_EXPIRED_IN_DAYS = 7

        /**
         * scheduler runs the delayed start and the batch splitting and posting; dbScheduler is a
         * separate single thread, so DAO calls issued through it run one at a time in submission
         * order.
         */
        private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        private val dbScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        @Volatile
        var sessionActivated: Boolean = false


        fun logDebug(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) {
                Timber.tag(TAG).d(message, *args)
            }
        }

        fun logInfo(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) {
                Timber.tag(TAG).i(message, *args)
            }
        }

        private val dateTimeFormatter =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        internal fun logEvent(entity: EventEntity) {
            // The custom priority PRIORITY_EVENT lets a Timber tree tell these event records apart
            // from normal log levels.
            Timber.log(
                PersistentTree.PRIORITY_EVENT,
                "[${dateTimeFormatter.format(entity.at)}] ${entity.event} ${entity.json}"
            )
        }

        /**
         * 15 minutes in milliseconds (900,000), the minimum elapsedRealtime gap between two worker
         * dispatches triggered by failed uploads.
         */
        const val SESSION_ACTIVE_INTERVAL: Int = 15 * 60 * 1000
    }

    fun start(startUploadDelay: Long?) {
        if (!started.compareAndSet(false, true)) return
        AnchorAt.recordAt("SESSION_START")
        prepare()
        connectivity.bind()
        lifecycleMonitor.initialize()
        // A network check that throws is only logged, so start still goes on to schedule the
        // upload work.
        try {
            if (connectivity.isNetworkAvailable()) {
                logSessionActive()
                logDebug("[1] session started!")
            } else {
                dispatchActiveWorker()
                logDebug("dispatchActiveWorker!")
            }
        } catch (t: Throwable) {
            logDebug("session started error!")
        }
        // The delay is in seconds and a null delay means 0, so polling then starts as soon as the
        // single-thread scheduler runs the task.
        scheduler.scheduleDirect(
            {
                EventSink.start()
                this.startWork()
                val extMap = mapOf(
                    "startUploadDelayInSecond" to startUploadDelay
                )
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.STATE_START_WORK, extMap)

            },
            startUploadDelay ?: 0L,
            TimeUnit.SECONDS
        )
        GuruAnalyticsAudit.engineInitialized = true
    }

    /**
     * Sends one HIGH priority session_active event straight to the repository without storing it,
     * carrying the current audit totals and ids; a missing id is sent as an empty string.
     */
    private fun logSessionActive() {
        val uid = EventInfoStore.getId("uid") ?: ""
        val fid = EventInfoStore.getId("firebaseId") ?: ""
        val extMap = mapOf(
            "uploaded" to GuruAnalyticsAudit.uploaded,
            "total" to GuruAnalyticsAudit.total,
            "uid" to uid,
            "fid" to fid,
            "method" to "start",
            "server" to GuruAnalyticsAudit.serverIp
        )
        val data = EventItem("session_active", "success", null, null, extMap)
        val activeEvent = EventInfoStore.deriveEvent(data, EventPriority.HIGH)
        val request = ApiParamUtils.generateApiParam(listOf(activeEvent))
        guruRepository.uploadEvents(request)
        .map { true }
        .doOnSuccess {
            sessionActivated = true
            logDebug("session active uploaded: ${activeEvent.event}")
        }
        .onErrorReturn {
            Timber.e("active error! $it")
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_SESSION_START_ERROR, it.message)
            // Falls back to the WorkManager job only if no earlier attempt has already succeeded.
            if (!sessionActivated) dispatchActiveWorker()
            false
        }
        .subscribeOn(Schedulers.io())
        .subscribe()
    }

    /**
     * Unique work named SessionActive with KEEP means a request that is still pending is kept and
     * the new one is dropped, so repeated calls collapse into one job; it waits 5 seconds, needs a
     * connected network and retries with a linear 1-minute backoff.
     */
    private fun dispatchActiveWorker() {
        Timber.e("dispatchActiveWorker...")
        val workRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(ActiveWorker::class.java).setBackoffCriteria(
                BackoffPolicy.LINEAR,
                1,
                TimeUnit.MINUTES
            ).addTag("SessionActive")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setInitialDelay(5, TimeUnit.SECONDS)
                .build()
        try {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "SessionActive",
                ExistingWorkPolicy.KEEP,
                workRequest
            )
        } catch (t: Throwable) {
            Timber.tag("EventEngine").i("dispatchActiveWorker error: $t")
        }
    }

    private fun startWork() {
        Timber.d("startWork")
        pollEvents()
        Timber.d("UploadEventDaemon started!!")
    }

    /**
     * With 60 entities and batchLimit 25, batchCount is ceil(2.4) = 3 and the batches cover
     * indices 0 to 25, 25 to 50 and 50 to 60; an empty list yields no batches. Each batch is a
     * subList view of the input list.
     */
    private fun splitEntities(entities: List<EventEntity>): Flowable<List<EventEntity>> {
        val size = entities.size
        val batchCount = ceil(size.toDouble() / batchLimit).toInt()
        val batches: MutableList<List<EventEntity>> = ArrayList(batchCount)
        for (i in 0 until batchCount) {
            val first = i * batchLimit
            val last = min(size, (i + 1) * batchLimit)
            batches.add(entities.subList(first, last))
        }
        return Flowable.fromIterable(batches)
    }

    /**
     * Runs the expiry cleanup once per start; its result is only logged.
     */
    private fun prepare() {
        this.compositeDisposable.add(
            validateEvents().subscribe(
                { logDebug("validateEvents: $it") },
                { logInfo("validateEvents error: $it") }
            )
        )
    }


    /**
     * An upload starts on every emission of the combined stream while uploads are enabled and the
     * network is up: each periodic tick after the first 5 seconds, and each force signal.
     * combineLatest emits nothing until EventSink's force flowable has emitted at least once.
     * flatMap lets a new upload overlap one still in progress.
     */
    private fun pollEvents() {
        logDebug("pollEvents()!! $uploadPeriodInSeconds $batchLimit")
        val periodTickFlowable =
            Flowable.interval(5, uploadPeriodInSeconds, TimeUnit.SECONDS)
                .onBackpressureDrop()
        val forceTickFlowable = EventSink.forceFlowable.map { Unit }
        compositeDisposable.add(
            Flowable.combineLatest(
                periodTickFlowable, forceTickFlowable
            ) { _: Long?, _: Unit? ->
                val networkAvailable = try {
                    connectivity.isNetworkAvailable()
                } catch (t: Throwable) {
                    logInfo("networkAvailable error: $t")
                    GuruAnalyticsAudit.networkAvailable
                }
                GuruAnalyticsAudit.networkAvailable = networkAvailable

                // ignoreAvailable is only logged; the emitted value depends on enableUpload and
                // networkAvailable alone.
                val rate = (GuruAnalyticsAudit.sessionUploaded.toFloat() / GuruAnalyticsAudit.sessionTotal)
                val ignoreAvailable = !GuruAnalyticsAudit.uploadReady && rate<0.6f
                logDebug("enableUpload:${enableUpload} && (network:${networkAvailable} || ignoreAvailable: (${ignoreAvailable})[uploaded(${GuruAnalyticsAudit.uploaded}) / total(${GuruAnalyticsAudit.total}) = ${rate}])")
                enableUpload && networkAvailable
            }
            .filter { it }
            .flatMap {
                // Every upload asks the DAO for up to 256 rows, whatever batchLimit is; batchLimit
                // only decides how those rows are split into requests.
                this.uploadEvents(256)
            }
            .subscribe()
        )
    }

    /**
     * Deletes events older than eventExpiredInDays on dbScheduler. With 7 days the cutoff is
     * eventAt minus 604,800,000 ms; the 24L makes the product a Long so large day counts don't
     * overflow Int. The first value of the pair is the deleted count, and any error becomes
     * Pair(-1, -1) after notifying EventHandler.
     */
    internal fun validateEvents(): Single<Pair<Int, Int>> {

        return Single.create<Pair<Int, Int>>{
            val eventAt = DateTimeUtils.eventAt()
            val expireAtMills = eventAt - eventExpiredInDays * 24L * 60 * 60 * 1000
            Timber.d("validateEvents $eventAt $expireAtMills ${eventExpiredInDays}")
            val statusPair: Pair<Int, Int> =
                GuruAnalyticsDatabase.getInstance().eventDao()
                    .deleteExpiredEvents(expireAtMills)

            if (statusPair.first > 0) {
                // The persisted total accumulates across sessions, while sessionDeleted counts
                // only this process.
                val delete = (preferencesManager.eventCountDeleted ?: 0) + statusPair.first
                preferencesManager.eventCountDeleted = delete
                GuruAnalyticsAudit.deleted = delete
                GuruAnalyticsAudit.sessionDeleted = GuruAnalyticsAudit.sessionDeleted + statusPair.first

                val extMap = mapOf(
                    "expiredCount" to statusPair.first,
                    "allDeleteCount" to preferencesManager.eventCountDeleted
                )
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.DELETE_EXPIRED, extMap)
            }

            it.onSuccess(statusPair)
        }
        .subscribeOn(dbScheduler)
        .onErrorReturn {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DELETE_EXPIRED, it.message)
            Pair(-1, -1)
        }
    }


    /**
     * Loads rows on dbScheduler; a load error becomes an empty list, and an empty list emits
     * nothing. Non-empty results are split and posted on scheduler, and doOnNext deletes only the
     * batches uploadEventsInternal returned, which are the accepted ones. Those emissions come
     * after that method's observeOn, so the deletion runs on dbScheduler.
     */
    internal fun uploadEvents(count: Int): Flowable<List<EventEntity>> {
        val eventDao: EventDao = GuruAnalyticsDatabase.getInstance().eventDao()
        // Set as soon as an upload is attempted, even if no rows are found.
        GuruAnalyticsAudit.uploadReady = true
        logDebug("uploadEvents: $count")
        return Flowable.just(count)
            .map { eventDao.loadAndMarkUploadEvents(it) }
            .onErrorReturn {
                logInfo("uploadEvents load error: $it")
                emptyList<EventEntity>()
            }
            .filter { it.isNotEmpty() }
            .subscribeOn(dbScheduler)
            .observeOn(scheduler)
            .concatMap(this::splitEntities)
            .flatMapSingle(this::uploadEventsInternal)
            .filter { it.isNotEmpty() }
            .doOnNext { eventDao.deleteEvents(it) }
    }

    /**
     * elapsedRealtime of the last successful upload or of the last worker dispatch caused by a
     * failed upload. It starts at 0, so the first gap test passes once device uptime exceeds 15
     * minutes.
     */
    private var latestValidActionTs: Long = 0;
    /**
     * Never ends in error: it emits the batch itself on success and an empty list on failure, and
     * uploadEvents deletes rows only in the first case.
     */
    private fun uploadEventsInternal(entities:List<EventEntity>)
    : Single<List<EventEntity>> {
        val request = ApiParamUtils.generateApiParam(entities)
        return guruRepository.uploadEvents(request)
            .map { true }
            .observeOn(dbScheduler)
            .doOnSuccess {
                // A missing stored count is treated as 0, so 40 uploaded before plus a batch of 25
                // stores 65.
                val all = (preferencesManager.eventCountUploaded ?: 0) + entities.size
                preferencesManager.eventCountUploaded = all
                GuruAnalyticsAudit.uploaded = all
                GuruAnalyticsAudit.sessionUploaded = GuruAnalyticsAudit.sessionUploaded + entities.size

                val extMap = mapOf(
                    "count" to entities.size,
                    "eventNames" to entities.joinToString(",") { entity ->
                        entity.event
                    },
                    "allUploadedCount" to preferencesManager.eventCountUploaded
                )
                logDebug("uploadEvents success: $extMap")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, extMap)
                this.latestValidActionTs = SystemClock.elapsedRealtime()
            }
            .onErrorReturn {
                // Failed rows are not deleted; the batch is handed to updateEventDefault instead.
                GuruAnalyticsDatabase.getInstance().eventDao().updateEventDefault(entities)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, it.message)
                val ts = SystemClock.elapsedRealtime();
                // This is integer division, so the rate is 0 until every event of the session is
                // uploaded. That makes the < 0.6 test pass whenever any event is still pending. A
                // sessionTotal of 0 is divided as 1.
                val uploadRate = (GuruAnalyticsAudit.sessionUploaded / GuruAnalyticsAudit.sessionTotal.coerceAtLeast(1))
                val metered = connectivity.isActiveNetworkMetered();
                // Example: a last action at 1,000,000 ms and now 1,900,001 ms give a gap of
                // 900,001 ms, which exceeds 900,000, so this is true.
                val validActionInterval = ts - this.latestValidActionTs > SESSION_ACTIVE_INTERVAL
                logInfo("uploadEvent error $it sessionActivated:$sessionActivated uploadedRate:$uploadRate isActiveNetworkMetered:$metered gap:${(ts - this.latestValidActionTs) / 1000}s")
                // All four must hold: session_active has not yet succeeded, the session still has
                // pending events, the active network is metered, and more than 15 minutes have
                // passed since the last success or dispatch.
                if (!sessionActivated
                    && uploadRate <0.6
                    && metered
                    && validActionInterval
                )
                {
                    logInfo("Metered Network Active! But upload event failed rate > 0.4! So dispatch ActiveWorker");
                    // Recording the time here makes the next failure wait another 15 minutes
                    // before it can dispatch again.
                    this.latestValidActionTs = ts;
                    dispatchActiveWorker()
                }
                false
            }
            .map { if (it) entities else emptyList() }
    }

    /**
     * Reads the persisted totals, counting any missing value as 0.
     */
    fun getEventsStatics(): EventStatistic {
        val all = preferencesManager.eventCountAll?:0
        val del = preferencesManager.eventCountDeleted?:0
        val up = preferencesManager.eventCountUploaded?:0
        return EventStatistic(all, del, up)
    }
}
