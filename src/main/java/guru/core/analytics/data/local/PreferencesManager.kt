/*
 * Keeps the SDK's upload settings, event counters, session values and user ids as properties of
 * one preference file named guru_analytics. Each property reads and writes its own typed key.
 * getInstance builds the single instance lazily from the application context, so every caller in
 * the process shares it.
 */
package guru.core.analytics.data.local

import android.content.Context

/**
 * The SDK's persisted settings, ids and counters, one preference file for the process.
 */
class PreferencesManager private constructor(context: Context) : PreferenceHolder(context, "guru_analytics") {

    var uploadEventBaseUrl: String? by bindPreferenceField("upload_event_base_url")
    var dnsMode: Int? by bindPreferenceField("dns_mode")
    var uploadIpAddressList: String? by bindPreferenceField("upload_ip_address_list")

    var eventCountAll: Int? by bindPreferenceField("event_count_all")
    var eventCountDeleted: Int? by bindPreferenceField("event_count_deleted")
    var eventCountUploaded: Int? by bindPreferenceField("event_count_uploaded")

    /**
     * True until first_open has been sent.
     */
    var isFirstOpen: Boolean? by bindPreferenceField("is_first_open") { true }
    var sessionDate: String? by bindPreferenceField("session_date")
    var sessionCount: Int? by bindPreferenceField("session_count")
    var totalDurationFgEvent: Long? by bindPreferenceField("total_duration_fg_event")
    var hostAddressJson: String? by bindPreferenceField("host_address_json")

    var firebaseId: String? by bindPreferenceField("firebase_id")
    var userId: String? by bindPreferenceField("user_id")
    var adId: String? by bindPreferenceField("ad_id")
    var adjustId: String? by bindPreferenceField("adjust_id")
    var deviceId: String? by bindPreferenceField("device_id")

    companion object {
        @Volatile
        private var INSTANCE: PreferencesManager? = null

        // Double-checked: the volatile read skips the lock once set, and the check inside
        // synchronized stops two first callers from building two instances.
        fun getInstance(context: Context): PreferencesManager = INSTANCE ?: synchronized(this) {
            INSTANCE ?: PreferencesManager(context.applicationContext).also { INSTANCE = it }
        }
    }
}
