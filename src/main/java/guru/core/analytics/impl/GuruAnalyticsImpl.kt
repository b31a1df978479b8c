/*
 * Implements the analytics SDK entry point. A one-shot initialize wires up logging, storage, the
 * network layer, the event sink and the upload engine. After that, public calls check their input
 * and pass it on to EventSink, EventInfoStore, EventEngine or EventHandler. Until initialize has
 * run, engine is null, so statistics come back empty and forceUpload returns false. Event,
 * property, handler, upload and statistic calls only act when the instance is marked as the main
 * process, and otherwise log a warning. Identity setters and user-property reads go straight to
 * EventInfoStore without that check.
 */
package guru.core.analytics.impl

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.annotation.RequiresPermission
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.cronet.CronetHelper
import guru.core.analytics.data.api.dns.DnsMode
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.EventChecker
import guru.core.analytics.utils.GsonUtil
import guru.core.analytics.utils.SystemProperties
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import timber.log.Timber

internal class GuruAnalyticsImpl : GuruAnalytics() {
    companion object {
        private val internalVersion = "0.2.1.0"
        /**
         * Matched exactly and case-sensitively in logEvent, so "test" is rejected while "Test"
         * passes this check.
         */
        private val reservedEventNames = setOf("test")

        /**
         * Kept in the companion so it is shared by every instance in the process, which means the
         * persistent log tree is planted at most once.
         */
        internal val timberPlanted = AtomicBoolean(false)
    }

    private var debugMode: Boolean = false
    override fun isDebug(): Boolean = debugMode
    /**
     * Can override the mode that initialize computes, because initialize sets debugMode only once,
     * at its own call.
     */
    override fun setDebug(debug: Boolean) {
        debugMode = debug
    }

    /**
     * A single thread, so getUserProperties callbacks run one after another on this thread rather
     * than on the caller's thread.
     */
    private val deliverExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val delivers = CopyOnWriteArrayList<EventDeliver>()

    private val initialized = AtomicBoolean(false)
    fun isInitialized() = initialized.get()

    private var engine: EventEngine? = null

    /**
     * Starts as true, so calls made before initialize are not blocked by the process check;
     * initialize sets the real value.
     */
    private val isMainProcess = AtomicBoolean(true)

    /**
     * Rejects only an empty string, so a blank value such as " " gets through. Unlike most calls
     * here, this one does not check the process and can be used before initialize.
     */
    override fun setUploadEventBaseUrl(context: Context, updateEventBaseUrl: String) {
        if (updateEventBaseUrl.isEmpty()) throw IllegalArgumentException("updateEventBaseUrl:$updateEventBaseUrl is empty")

        context.applicationContext.apply {
            // Gives ServiceLocator the application context rather than the caller's context, so a
            // short-lived Activity is not handed on.
            ServiceLocator.updateAnalyticsBaseUrl(this, updateEventBaseUrl)
        }
        // Persisted so the URL is kept across restarts, separately from what ServiceLocator now
        // holds.
        PreferencesManager.getInstance(context).uploadEventBaseUrl = updateEventBaseUrl
        Timber.d("setUploadEventBaseUrl:$updateEventBaseUrl")
    }

    @RequiresPermission(
        allOf = [
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
        ]
    )
    override fun initialize(
        context: Context,
        batchLimit: Int?,
        uploadPeriodInSeconds: Long?,
        startUploadDelayInSecond: Long?,
        eventExpiredInDays: Int?,
        debug: Boolean,
        persistableLog: Boolean,
        eventHandlerCallback: ((Int, String?) -> Unit)?,
        isInitPeriodicWork: Boolean,
        uploadEventBaseUrl: String?,
        fgEventPeriodInSeconds: Long?,
        xAppId: String?,
        xDeviceInfo: String?,
        mainProcess: String?,
        isEnableCronet: Boolean?,
        uploadIpAddress: List<String>?,
        dnsMode: Int?
    ) {
        // Makes initialize one-shot: only the first caller flips the flag, and later calls return
        // at once, even when the first call stopped early because it ran outside the main process.
        if (!initialized.compareAndSet(false, true)) return

        // When this system property equals the package name, the app is treated as a debug app: it
        // gets a persistent log, debug mode and the debug URL override below.
        val debugApp = SystemProperties.read("debug.guru.analytics.app")
        val isDebugApp = debugApp == context.packageName
        if (isDebugApp || persistableLog) {
            try {
                // Guarded by the shared flag so a second instance cannot plant a second
                // PersistentTree; a failure to plant is swallowed so logging problems never stop
                // initialization.
                if (timberPlanted.compareAndSet(false, true)) {
                    Timber.plant(PersistentTree(context, debug))
                }
            } catch (ignored: Throwable) {
            }
        }

        // Only the main process runs the analytics pipeline: mainProcess when given, else the
        // process named after the package.
        val processName = AndroidUtils.getProcessName(context)
        // Only the main process goes past this point. Once isMainProcess is false, every
        // delivery, handler and upload method below just logs a warning.
        if ((mainProcess ?: context.packageName) != processName) {
            isMainProcess.set(false)
            Timber.d("initialize $processName is not main process!")
            return
        }

        AnchorAt.recordAt("SDK_INIT")

        isMainProcess.set(true)

        EventInfoStore.initialize(context)

        // Registered before STATE_INITIALIZED is sent further down, so this callback receives that
        // notification.
        eventHandlerCallback?.let {
            EventHandler.INSTANCE.addEventHandler(eventHandlerCallback)
        }

        val debugUrl = SystemProperties.read("debug.guru.analytics.url")

        val isDebug = isDebugApp || debug
        debugMode = isDebug

        Timber.d(
            "[$internalVersion] $processName initialize batchLimit:$batchLimit " + "uploadPeriodInSecond:$uploadPeriodInSeconds " + "startUploadDelayInSecond:$startUploadDelayInSecond " + "eventExpiredInDays:$eventExpiredInDays " + "debug:$isDebug " + "debugUrl:$debugUrl " + "uploadIpAddress:$uploadIpAddress " + "dnsMode:$dnsMode"
        )

        // Must run before the engine is built, because the engine's repository reads from this
        // database.
        GuruAnalyticsDatabase.initialize(context.applicationContext)

        // The elvis operator binds to the else branch only. The debug URL wins when the app is a
        // debug app and the URL is non-empty. Otherwise uploadEventBaseUrl is used, or the
        // built-in default when it is null.
        val baseUrl =
            if (isDebugApp && debugUrl.isNotEmpty()) debugUrl else uploadEventBaseUrl
                ?: "https://collect.analytics.example/"

        ServiceLocator.setDebug(debug)
        ServiceLocator.addHeaderParam("X-APP-ID", xAppId)
        ServiceLocator.addHeaderParam("X-DEVICE-INFO", xDeviceInfo)
        ServiceLocator.setUploadIpAddress(uploadIpAddress)
        ServiceLocator.setDnsMode(dnsMode ?: DnsMode.DEFAULT)

        // Comparing with true treats null as disabled. The callback may fire later, and only a
        // true result tags the user property and marks the audit as using Cronet.
        if (isEnableCronet == true) {
            GuruAnalyticsAudit.enabledCronet = true
            ServiceLocator.setCronet(true)
            CronetHelper.init(context, true) {
                if (it) {
                    setUserProperty("guru_anm", "cronet")

                    GuruAnalyticsAudit.useCronet = true
                }
            }
        }

        var uri: Uri? = null
        // Stays "" when baseUrl is blank; uri then stays null, and both preloadDns and EventSink
        // receive the empty host.
        var host: String? = ""
        if (baseUrl.isNotBlank()) {
            uri = try {
                Uri.parse(baseUrl)
            } catch (ignored: Throwable) {
                null
            }

            if (uri?.scheme?.startsWith("http") == true) {
                host = uri.host
            } else {
                throw IllegalArgumentException("initialize updateEventBaseUrl:$baseUrl incorrect format")
            }
        }

        ServiceLocator.preloadDns(host)

        EventSink.initialize(context, host ?: "https://collect.analytics.example/")

        // Each null limit falls back to the EventEngine default. The expiry is capped from below:
        // a requested value smaller than the default is raised to the default.
        engine = EventEngine(
            context = context,
            batchLimit = batchLimit ?: EventEngine.DEFAULT_BATCH_LIMIT,
            uploadPeriodInSeconds = uploadPeriodInSeconds ?: EventEngine.DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
            eventExpiredInDays = max(eventExpiredInDays ?: EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS, EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS),
            guruRepository = ServiceLocator.provideGuruRepository(
                context, uri
            )
        ).apply {
            // Starts uploads after the caller's delay; a null delay is passed through unchanged
            // for the engine to handle.
            start(startUploadDelayInSecond)
        }

        if (isInitPeriodicWork) {
            try {
                // Scheduling failures are logged and swallowed, so a missing or broken WorkManager
                // setup does not fail initialization.
                initAnalyticsPeriodic(context)
            } catch (t: Throwable) {
                Timber.d("init worker error!")
            }
        }

        val extMap = mapOf(
            "version_code" to internalVersion,
            "batchLimit" to batchLimit,
            "uploadPeriodInSecond" to uploadPeriodInSeconds,
            "startUploadDelayInSecond" to startUploadDelayInSecond,
            "eventExpiredInDays" to eventExpiredInDays,
            "uploadEventBaseUri" to uri.toString(),
            "enabledCronet" to (isEnableCronet ?: false),
            "unloadIpAddress" to (uploadIpAddress?.joinToString("|") ?: ""),
            "debug" to debug,
        )
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.STATE_INITIALIZED, extMap)

        // Persists the resolved baseUrl, not the raw argument, and only when the caller supplied a
        // non-empty URL.
        if (!uploadEventBaseUrl.isNullOrEmpty()) {
            PreferencesManager.getInstance(context).uploadEventBaseUrl = baseUrl
        }

        // Stored with the same DEFAULT fallback that was handed to ServiceLocator, so both agree.
        PreferencesManager.getInstance(context).dnsMode = dnsMode ?: DnsMode.DEFAULT

        if (uploadIpAddress != null) {
            PreferencesManager.getInstance(context)
                .uploadIpAddressList = uploadIpAddress.joinToString("|")
        }

        GuruAnalyticsAudit.initialized = true

        AnchorAt.recordAt("SDK_INIT_COMPLETED")
    }

    /**
     * Schedules a background upload that runs only on an unmetered network, such as Wi-Fi.
     */
    private fun initAnalyticsPeriodic(context: Context) {
        val constraints = Constraints.Builder().setRequiredNetworkType(
            NetworkType.UNMETERED
        ).build()

        // A 40-minute period with a 15-minute flex lets WorkManager run the worker in the last 15
        // minutes of each period, that is between minute 25 and minute 40.
        val periodicWorkRequest = PeriodicWorkRequest.Builder(
            AnalyticsWorker::class.java,
            40L,
            TimeUnit.MINUTES,
            15L,
            TimeUnit.MINUTES
        ).setBackoffCriteria(
            BackoffPolicy.LINEAR,
            10L,
            TimeUnit.MINUTES
        ).addTag("AnalyticsUploader").setConstraints(constraints).build()

        // KEEP leaves any existing "AnalyticsUploader" work in place, so calling initialize on
        // every launch does not reset the schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "AnalyticsUploader", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest
        )

        val extMap = mapOf(
            "repeatInterval" to "40m", "flexTimeInterval" to "15m"
        )
        Timber.d("initAnalyticsPeriodic completed")
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.PERIODIC_WORK_ENQUEUE, extMap)
    }

    override fun setDeviceId(deviceId: String) {
        EventInfoStore.setDeviceId(deviceId)
        Timber.d("setDeviceId:$deviceId")
    }

    override fun setUid(uid: String) {
        EventInfoStore.setUid(uid)
        Timber.d("setUid:$uid")
    }

    override fun setAdjustId(adjustId: String) {
        EventInfoStore.setAdjustId(adjustId)
        Timber.d("setAdjustId:$adjustId")
    }

    override fun setAdId(adId: String) {
        EventInfoStore.setAdId(adId)
        Timber.d("setAdId:$adId")
    }

    override fun setFirebaseId(firebaseId: String) {
        EventInfoStore.setFirebaseId(firebaseId)
        Timber.d("setFirebaseId:$firebaseId")
    }

    override fun setScreen(screenName: String) {
        EventInfoStore.setScreen(screenName)
        Timber.d("setScreen:$screenName")
    }

    /**
     * Builds a fresh PersistentTree only to zip its logs. Any failure, including one from the tree
     * constructor, yields null.
     */
    override fun zipLogs(context: Context): File? {
        return try {
            PersistentTree(context).zipLogs()
        } catch (ignored: Throwable) {
            null
        }
    }

    override fun logEvent(
        eventName: String,
        itemCategory: String?,
        itemName: String?,
        value: Number?,
        parameters: Map<String, Any>?,
        options: AnalyticsOptions
    ) {
        // Checks run left to right. A blank name fails first, so eventName[0] is never read on an
        // empty string. A 129-character name fails the length check, and a name fails when
        // EventChecker.isAlphabet rejects its first character.
        if (eventName.isBlank() || eventName.length > 128 || !EventChecker.isAlphabet(eventName[0]) || EventChecker.containsNonAlphaNumeric(
                eventName
            )
        ) {
            throw IllegalArgumentException("name$eventName must contain 1 to 128 alphanumeric characters.")
        }

        if (reservedEventNames.contains(eventName)) {
            throw IllegalArgumentException("Event name($eventName) is reserved and cannot be used")
        }

        val event =
            EventItem(eventName, itemCategory, itemName, value, parameters)
        deliverEvent(event, options)
    }

    override fun setUserProperty(key: String, value: String) {
        // Uses the same rules as event names but with a 24-character cap. A 25-character key
        // throws before anything is delivered.
        if (key.isBlank() || key.length > 24 || !EventChecker.isAlphabet(key[0]) || EventChecker.containsNonAlphaNumeric(
                key
            )
        ) {
            throw IllegalArgumentException("name$key must contain 1 to 24 alphanumeric characters.")
        }

        deliverProperty(key, value)
    }

    override fun getEventsStatics(): EventStatistic {
        // Before initialize, or outside the main process, engine is null and an empty
        // EventStatistic is returned.
        return engine?.getEventsStatics() ?: EventStatistic()
    }

    override fun addEventHandler(listener: (Int, String?) -> Unit) {
        if (isMainProcess.get()) {
            EventHandler.INSTANCE.addEventHandler(listener)
        } else {
            Timber.w("addEventHandler error! not in main process")
        }
    }

    override fun removeEventHandler(listener: (Int, String?) -> Unit) {
        if (isMainProcess.get()) {
            EventHandler.INSTANCE.removeEventHandler(listener)
        } else {
            Timber.w("removeEventHandler error! not in main process")
        }
    }

    override fun removeUserProperty(key: String) {
        if (isMainProcess.get()) {
            removeProperties(setOf(key))
        } else {
            Timber.w("removeUserProperty($key) error! not in main process")
        }
    }

    override fun removeUserProperties(keys: Set<String>) {
        if (isMainProcess.get()) {
            removeProperties(keys)
        } else {
            Timber.w("removeUserProperties error! not in main process")
        }
    }

    override fun getUserProperties(callback: (map: Map<String, String?>) -> Unit) {
        // The properties are read on the delivery thread when the task runs, not when this method
        // is called.
        deliverExecutor.execute {
            callback.invoke(EventInfoStore.properties)
        }
    }

    /**
     * Reads synchronously on the caller's thread, with no process check.
     */
    override fun peakUserProperties(): Map<String, String> {
        return EventInfoStore.properties
    }

    override fun setEnableUpload(enable: Boolean) {
        if (isMainProcess.get()) {
            engine?.setEnableUpload(enable)
        } else {
            Timber.w("setEnableUpload($enable) error! not in main process")
        }
    }

    override fun snapshotAnalyticsAudit(): String {
        return GsonUtil.gson.toJson(GuruAnalyticsAudit.snapshot())
    }

    /**
     * Resets the three persisted counters directly, without going through the engine.
     */
    override fun clearStatistic(context: Context) {
        if (isMainProcess.get()) {
            val preferencesManager = PreferencesManager.getInstance(context)
            preferencesManager.eventCountAll = 0
            preferencesManager.eventCountDeleted = 0
            preferencesManager.eventCountUploaded = 0
        } else {
            Timber.w("clearStatistic error! not in main process")
        }
    }

    /**
     * Returns true only if the request was handed to EventSink while the engine reports it has
     * started. It does not mean the upload succeeded.
     */
    override fun forceUpload(scene: String): Boolean {
        return if (isMainProcess.get()) {
            if (engine?.started?.get() == true) {
                EventSink.forceUpload(scene)
                true
            } else {
                false
            }
        } else {
            Timber.w("forceUpload($scene) error! not in main process")
            false
        }
    }

    /**
     * The shared gate behind logEvent. Events pass to EventSink, which queues them for the engine.
     */
    private fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        if (isMainProcess.get()) {
            Timber.tag("GuruAnalytics").d("deliverEvent ${item.eventName}!")
            EventSink.deliverEvent(item, options)
        } else {
            Timber.w("deliverEvent(${item.eventName}) error! not in main process")
        }
    }

    /**
     * Reached only after setUserProperty has checked the key; the value itself is not checked.
     */
    private fun deliverProperty(name: String, value: String) {
        if (isMainProcess.get()) {
            Timber.tag("GuruAnalytics").d("deliverProperty $name = $value")
            EventSink.deliverProperty(name, value)
        } else {
            Timber.w("deliverProperty($name=$value) error! not in main process")
        }
    }

    /**
     * Checked here and also in the public callers, so both removeUserProperty and
     * removeUserProperties log twice in a process other than the main one.
     */
    private fun removeProperties(keys: Set<String>) {
        if (isMainProcess.get()) {
            Timber.tag("GuruAnalytics").d("removeProperties $keys")
            EventSink.removeProperties(keys)
        } else {
            Timber.w("removeProperties($keys) error! not in main process")
        }
    }
}
