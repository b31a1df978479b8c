/*
 * Defines the point-in-time audit record that GuruAnalyticsAudit.snapshot() builds. Gson
 * @SerializedName annotations fix its JSON keys, and @Keep stops code shrinking from renaming or
 * removing the class that reflection-based serialization relies on.
 */
package guru.core.analytics.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the class can be built with no arguments. serverIp is the only
 * property that can be reassigned.
 */
@Keep
data class GuruAnalyticsAuditSnapshot(
    @SerializedName("initialized") val initialized: Boolean = false,
    @SerializedName("engineInitialized") val engineInitialized: Boolean = false,
    @SerializedName("useCronet") val useCronet: Boolean = false,
    @SerializedName("eventDispatcherStarted") val eventDispatcherStarted: Boolean = false,
    @SerializedName("fgHelperInitialized") val fgHelperInitialized: Boolean = false,
    @SerializedName("connectionState") val connectionState: Boolean = false,

    @SerializedName("total") val total: Int = 0,
    @SerializedName("deleted") val deleted: Int = 0,
    @SerializedName("uploaded") val uploaded: Int = 0,

    @SerializedName("sessionUploaded") val sessionUploaded: Int = 0,
    @SerializedName("sessionDeleted") val sessionDeleted: Int = 0,
    @SerializedName("sessionTotal") val sessionTotal: Int = 0,

    @SerializedName("uploadReady") val uploadReady: Boolean = false,
    @SerializedName("dnsMode") val dnsMode: Int = 0,
    @SerializedName("serverIp") var serverIp: String = ""
)
