/*
 * Holds one device-description map in a BehaviorSubject, so the latest value can be read
 * synchronously at any time. The Context overload builds that map from the package name, locale,
 * Build fields, app version, time zone offset and screen size. It then publishes the map and
 * notifies the event handler with the same map. The map overload replaces the stored map wholesale
 * and sends no notification.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.os.Build
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import java.util.Locale
import timber.log.Timber

object DeviceInfoStore {
    const val SDK_VERSION: String = "v1.1.1"
    /**
     * Starts with an empty map, so a read before any setDeviceInfo call returns empty rather than
     * null.
     */
    private val deviceInfoSubject = BehaviorSubject.createDefault<Map<String, Any>>(HashMap())

    fun getDeviceInfo(): Map<String, Any> = deviceInfoSubject.value ?: hashMapOf()

    fun setDeviceInfo(value: Map<String, Any>) = deviceInfoSubject.onNext(value)

    fun setDeviceInfo(context: Context) {
        val map = HashMap<String, Any>()
        map["appId"] = context.packageName
        map["platform"] = "ANDROID"
        val locale = Locale.getDefault()
        map["country"] = locale.country.uppercase()
        map["version"] = AndroidUtils.getAppVersion(context)
        map["tzOffset"] = AndroidUtils.getZoneOffset()
        map["deviceType"] = AndroidUtils.getDeviceType(context)
        map["brand"] = Build.BRAND
        map["model"] = Build.MODEL
        // A missing window height or width is recorded as 0 rather than left out of the map.
        map["screenH"] = AndroidUtils.getWindowHeight(context) ?: 0
        map["screenW"] = AndroidUtils.getWindowWidth(context) ?: 0
        map["osVersion"] = Build.VERSION.RELEASE
        map["language"] = Locale.getDefault().language
        map["sdkVersion"] = SDK_VERSION
        map["sdkBuildId"] = "20240712-090941"
        deviceInfoSubject.onNext(map)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_DEVICE_INFO, map)
        Timber.tag("DeviceInfoStore").i("DeviceInfo: ${map}")
    }
}
