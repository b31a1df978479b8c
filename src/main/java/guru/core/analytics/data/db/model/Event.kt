/*
 * Describes one event as a Gson record whose JSON keys are pinned by SerializedName, so renaming
 * properties keeps the serialized form; info, param and properties may be null.
 */
package guru.core.analytics.data.db.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Event(
    @SerializedName("timestamp")
    val timestamp: Long,

    @SerializedName("event")
    val event: String,

    @SerializedName("info")
    val info: Map<String, String>?,

    @SerializedName("param")
    val param: Map<String, Any>?,

    @SerializedName("properties")
    val properties: Map<String, String>?,

    @SerializedName("eventId")
    val eventId: String
)
