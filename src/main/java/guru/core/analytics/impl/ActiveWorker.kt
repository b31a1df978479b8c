/*
 * WorkManager job that reports one "session_active" event directly to the upload service.
 * createWork plants the persistent log tree once per process, initializes EventInfoStore, and
 * builds the event from audit counters and stored ids. It then uploads the event through a
 * repository built from saved preferences. A successful upload hands the event to EventEngine,
 * notifies listeners and marks the session active. A failure notifies listeners with the error
 * message and asks for a retry.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.dns.DnsMode
import guru.core.analytics.data.db.model.EventPriority
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.ApiParamUtils
import io.reactivex.Single
import timber.log.Timber

class ActiveWorker(
    val context: Context,
    workerParams: WorkerParameters
) : RxWorker(
    context.applicationContext,
    workerParams
) {

    companion object {
        internal const val WORKER_NAME = "SessionActive"
        const val WORKER_TAG = "SessionActive"
    }

    private fun buildGuruRepository(): GuruRepository {
        val preferenceMgr = PreferencesManager.getInstance(context)
        // A missing DNS mode falls back to DnsMode.DEFAULT.
        val dnsMode = preferenceMgr.dnsMode ?: DnsMode.DEFAULT
        ServiceLocator.setDnsMode(dnsMode)
        val baseUrl = preferenceMgr.uploadEventBaseUrl
        if (baseUrl != null) {
            try {
                val uri = Uri.parse(baseUrl)
                // A stored base URL is used when its scheme begins with "http", which also covers
                // https. Any other scheme or a null scheme falls through to the default
                // repository.
                if (uri.scheme?.startsWith("http") == true) {
                    return ServiceLocator.provideGuruRepository(context, uri)
                }
            } catch (throwable: Throwable) {
                Timber.w("[Worker] Invalid base url: $baseUrl")
            }
        }
        // This is only reached without a usable base URL; a stored value "a|b" becomes the two
        // entries a and b.
        val uploadIpAddress = preferenceMgr.uploadIpAddressList?.split("|")
        if (!uploadIpAddress.isNullOrEmpty()) {
            ServiceLocator.setUploadIpAddress(uploadIpAddress)
        }
        Timber.tag("ActiveWorker")
            .i("baseUrl: $baseUrl useCompositeDns: $dnsMode uploadIpAddress:$uploadIpAddress")
        return ServiceLocator.provideGuruRepository(context)
    }

    override fun createWork(): Single<Result> {
        // The flag is shared with GuruAnalyticsImpl, so only the first caller in the process
        // plants the tree and logs are not written twice.
        if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true)) {
            Timber.plant(PersistentTree(context, true))
        }
        Timber.d("Active OnWork...")
        // The store must be initialized before the ids are read and deriveEvent runs, since the
        // worker can run in a fresh process.
        EventInfoStore.initialize(context)
        // Missing ids are sent as empty strings rather than dropped.
        val deriveMap = mapOf(
            "uploaded" to GuruAnalyticsAudit.uploaded,
            "total" to GuruAnalyticsAudit.total,
            "uid" to (EventInfoStore.getId("uid") ?: ""),
            "fid" to (EventInfoStore.getId("firebaseId") ?: ""),
            "method" to "worker",
            "server" to GuruAnalyticsAudit.serverIp,
        )
        val sourceEvent = EventItem(
            eventName = "session_active",
            itemCategory = "success",
            params = deriveMap
        )
        val event =
            EventInfoStore.deriveEvent(sourceEvent, EventPriority.HIGH)
        // The batch holds just this one derived event.
        val param = ApiParamUtils.generateApiParam(listOf(event))
        // Any successful upload response maps to success. The side effects below run only then, so
        // the event reaches EventEngine only after the upload call succeeded.
        return buildGuruRepository().uploadEvents(param)
            .map { Result.success() }
            .doOnSuccess { result ->
                Timber.i("active success! $result")
                EventEngine.logEvent(event)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_SESSION_ACTIVE)
                EventEngine.sessionActivated = true
            }
            .onErrorReturn { error ->
                Timber.e("active error! $error")
                EventHandler.INSTANCE.notifyEventHandler(
                    AnalyticsCode.ERROR_SESSION_START_ERROR,
                    error.message
                )
                // Errors never fail the Single; returning retry lets WorkManager rerun the job
                // later under its backoff policy.
                Result.retry()
            }
    }

}
