/*
 * Keeps diagnostic flags and event counters in one mutable singleton that other code writes
 * directly. snapshot() copies their current values into a GuruAnalyticsAuditSnapshot for
 * reporting.
 */
package guru.core.analytics.data.model

object GuruAnalyticsAudit {
    var initialized: Boolean = false
    var engineInitialized: Boolean = false
    var useCronet: Boolean = false
    var enabledCronet: Boolean = false
    var eventDispatcherStarted: Boolean = false
    var fgHelperInitialized: Boolean = false
    /**
     * snapshot() exports this flag under the key connectionState.
     */
    var networkAvailable: Boolean = false

    var total: Int = 0
    var deleted: Int = 0
    var uploaded: Int = 0

    /**
     * Session counters are kept separately from the overall total, deleted and uploaded counts,
     * and both sets appear in the snapshot.
     */
    var sessionUploaded: Int = 0
    var sessionDeleted: Int = 0
    var sessionTotal: Int = 0

    var uploadReady: Boolean = false
    var dnsMode: Int = 0
    var serverIp: String = ""

    /**
     * Reads each field once at call time, so later writes do not change a snapshot already
     * returned; enabledCronet is not copied.
     */
    fun snapshot(): GuruAnalyticsAuditSnapshot {
        return GuruAnalyticsAuditSnapshot(
            initialized = initialized,
            engineInitialized = engineInitialized,
            useCronet = useCronet,
            eventDispatcherStarted = eventDispatcherStarted,
            fgHelperInitialized = fgHelperInitialized,
            connectionState = networkAvailable,
            total = total,
            deleted = deleted,
            uploaded = uploaded,
            sessionUploaded = sessionUploaded,
            sessionDeleted = sessionDeleted,
            sessionTotal = sessionTotal,
            uploadReady = uploadReady,
            dnsMode = dnsMode,
            serverIp = serverIp
        )
    }
}
