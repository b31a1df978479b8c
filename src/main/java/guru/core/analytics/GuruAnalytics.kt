package guru.core.analytics

import android.content.Context

import guru.core.analytics.data.api.dns.DnsMode
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.model.AnalyticsInfo
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.impl.GuruAnalyticsImpl

import java.io.File

/**
 * singleton class for guru analytics
 */

abstract class GuruAnalytics {
    /**
     * INSTANCE is created lazily on first access, so reading it before build() yields an instance
     * that has not been initialized.
     */
    companion object {
        val INSTANCE: GuruAnalytics by lazy {
            GuruAnalyticsImpl()
        }
    }

    /**
     * init func
     */
    protected abstract fun initialize(
        context:Context,
        batchLimit:Int? = null,
        uploadPeriodInSeconds:Long? = null,
        startUploadDelayInSecond:Long? = 0,
        eventExpiredInDays:Int? = 7,
        debug:Boolean = false,
        persistableLog:Boolean = true,
        eventHandlerCallback:((Int, String?) -> Unit)? = null,
        isInitPeriodicWork:Boolean = false,
        uploadEventBaseUrl:String? = null,
        fgEventPeriodInSeconds:Long? = null,
        xAppId:String? = null,
        xDeviceInfo:String? = null,
        mainProcess:String? = null,
        isEnableCronet:Boolean? = null,
        uploadIpAddress: List<String>? = null,
        dnsMode: Int? = null
    )

    /**
     * update new upload event url
     * @param updateEventBaseUrl new event url
     */
    abstract fun setUploadEventBaseUrl(context: Context, updateEventBaseUrl:String)
    /**
     * to check if this application is debuggable
     */
    abstract fun isDebug(): Boolean

    abstract fun setDebug(debug: Boolean)
    /**
     * save user's deviceId
     */
    abstract fun setDeviceId(deviceId: String)
    /**
     * save user's uid
     */
    abstract fun setUid(uid: String)
    /**
     * save user's adjustId
     */
    abstract fun setAdjustId(adjustId: String)
    /**
     * save user's adId
     */
    abstract fun setAdId(adId: String)
    /**
     * save user's firebaseId
     */
    abstract fun setFirebaseId(firebaseId: String)
    /**
     * save screen name
     */
    abstract fun setScreen(screenName: String)

    /**
     * zip logs and return the zip file contains logs
     */
    abstract fun zipLogs(context: Context): File?
    /**
     * @param eventName users' event name. Alphanumeric characters(a-z, A-Z, 0-9) or underscore(_) are allowed.
     * i.e., "purchase_coin"
     * @param itemCategory item category
     * @param itemName item name
     * @param value amount of value of item or event i.e., 100
     * @param parameters users' property
     */
    abstract fun logEvent(
        eventName: String,
        itemCategory: String? = null,
        itemName: String? = null,
        value: Number? = null,
        parameters: Map<String, Any>? = null,
        options: AnalyticsOptions = AnalyticsOptions()
    )
    /**
     * @param key users' property key. Alphanumeric characters(a-z, A-Z, 0-9) or underscore(_) are allowed.
     * i.e., "level".
     * @param value users' property value. i.e., "1".
     */
    abstract fun setUserProperty(key: String, value: String)

    /**
     * Returns counters of event activity; clearStatistic resets them.
     */
    abstract fun getEventsStatics():EventStatistic

    /**
     * Listeners receive the same (Int, String?) pair as the eventHandlerCallback passed at
     * initialization.
     */
    abstract fun addEventHandler(listener: ((Int, String?) -> Unit))

    abstract fun removeEventHandler(listener: ((Int, String?) -> Unit))

    abstract fun removeUserProperty(key: String)

    abstract fun removeUserProperties(keys: Set<String>)

    abstract fun getUserProperties(callback: ((Map<String, String?>) -> Unit))

    /**
     * Synchronous read of user properties, in contrast to getUserProperties, which delivers them
     * through a callback.
     */
    abstract fun peakUserProperties(): Map<String, String?>

    abstract fun setEnableUpload(enable: Boolean)

    abstract fun snapshotAnalyticsAudit(): String

    abstract fun clearStatistic(context: Context)
    /**
     * Requests an immediate upload of pending events.
     *
     * @param scene tag of the calling site
     */
    abstract fun forceUpload(scene: String = "unknown"): Boolean

    /**
     * Collects settings in an AnalyticsInfo and applies them all at once in build(); unset fields
     * stay null or keep the AnalyticsInfo defaults.
     */
    class Builder(val context: Context) {
        private val analyticsInfo: AnalyticsInfo = AnalyticsInfo()

        fun setBatchLimit(batchLimit: Int?) = apply { analyticsInfo.batchLimit = batchLimit}
        fun setUploadPeriodInSeconds(uploadPeriodInSeconds: Long?) = apply { analyticsInfo.uploadPeriodInSeconds = uploadPeriodInSeconds}
        fun setStartUploadDelayInSecond(startUploadDelayInSecond: Long?) = apply { analyticsInfo.startUploadDelayInSecond = startUploadDelayInSecond }
        fun setEventExpiredInDays(eventExpiredInDays: Int?) = apply {analyticsInfo.eventExpiredInDays = eventExpiredInDays}
        fun isPersistableLog(persistableLog: Boolean) = apply {analyticsInfo.persistableLog = persistableLog}
        fun setEventHandlerCallback(eventHandlerCallback:((Int, String?) -> Unit)) = apply {analyticsInfo.eventHandlerCallback = eventHandlerCallback}
        fun isDebug(debug: Boolean) = apply {analyticsInfo.debug = debug}
        fun isInitPeriodicWork(isInit: Boolean) = apply {analyticsInfo.isInitPeriodicWork = isInit}
        fun setUploadEventBaseUrl(uploadEventBaseUrl: String?) = apply {analyticsInfo.uploadEventBaseUrl = uploadEventBaseUrl}
        fun setFgEventPeriodInSeconds(fgEventPeriodInSeconds: Long?) = apply{analyticsInfo.fgEventPeriodInSeconds = fgEventPeriodInSeconds}
        /**
         * Unlike most setters here, this one takes a non-null value, so a caller cannot clear it
         * through the builder.
         */
        fun setXAppId(xAppId: String) = apply{analyticsInfo.xAppId = xAppId}
        fun setXDeviceInfo(xDeviceInfo: String) = apply{analyticsInfo.xDeviceInfo = xDeviceInfo}
        fun setMainProcess(process: String) = apply {analyticsInfo.mainProcess = process}
        fun isEnableCronet(isEnableCronet: Boolean) = apply {analyticsInfo.isEnableCronet = isEnableCronet}
        fun setUploadIpAddress(uploadIpAddress: List<String>) = apply { analyticsInfo.uploadIpAddress = uploadIpAddress }
        /**
         * The value must be one of the constants allowed by the DnsMode annotation.
         */
        fun setDnsMode(@DnsMode dnsMode: Int) = apply { analyticsInfo.dnsMode = dnsMode }
        fun build(): GuruAnalytics {
            // Always initializes the shared singleton, so calling build() more than once passes
            // each new configuration to the same instance.
            INSTANCE.initialize(
                context = this.context,
                batchLimit = this.analyticsInfo.batchLimit,
                uploadPeriodInSeconds = this.analyticsInfo.uploadPeriodInSeconds,
                startUploadDelayInSecond = this.analyticsInfo.startUploadDelayInSecond,
                eventExpiredInDays = this.analyticsInfo.eventExpiredInDays,
                debug = this.analyticsInfo.debug,
                persistableLog = this.analyticsInfo.persistableLog,
                eventHandlerCallback = this.analyticsInfo.eventHandlerCallback,
                isInitPeriodicWork = this.analyticsInfo.isInitPeriodicWork,
                uploadEventBaseUrl = this.analyticsInfo.uploadEventBaseUrl,
                fgEventPeriodInSeconds = this.analyticsInfo.fgEventPeriodInSeconds,
                xAppId = this.analyticsInfo.xAppId,
                xDeviceInfo = this.analyticsInfo.xDeviceInfo,
                mainProcess = this.analyticsInfo.mainProcess,
                isEnableCronet = this.analyticsInfo.isEnableCronet,
                uploadIpAddress = this.analyticsInfo.uploadIpAddress,
                dnsMode = this.analyticsInfo.dnsMode
            )

            // Returns the singleton rather than a new object, so every Builder gives back the same
            // GuruAnalytics.
            return INSTANCE
        }

    }
}
