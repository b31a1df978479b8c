package guru.core.analytics.data.model

/**
 * Mutable settings: nullable fields stay unset, so later code can tell "not given" from a chosen
 * value. Event expiry defaults to seven days and persistent logging is on.
 */
data class AnalyticsInfo(
    var debug: Boolean = false,
    var batchLimit: Int? = null,
    var eventExpiredInDays: Int? = 7,
    var persistableLog: Boolean = true,
    var uploadPeriodInSeconds: Long? = null,
    var startUploadDelayInSecond: Long? = 0L,
    var eventHandlerCallback: ((event: Int, value: String?) -> Unit)? = null,
    var isInitPeriodicWork: Boolean = true,
    var uploadEventBaseUrl: String? = null,
    var fgEventPeriodInSeconds: Long? = null,
    var xAppId: String? = null,
    var xDeviceInfo: String? = null,
    // field này đánh dấu tên process log bắn ra
    var mainProcess: String? = null,
    /**
     * Cho phép bật/tắt Cronet dùng để upload event.
     */
    var isEnableCronet: Boolean? = null,
    /**
     * Danh sách IP dùng khi upload event.
     */
    var uploadIpAddress: List<String>? = null,
    var dnsMode: Int? = null
)
