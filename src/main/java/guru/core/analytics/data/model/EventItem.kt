/*
 * Holds one analytics event as an immutable value that Gson writes under snake_case JSON keys;
 * only the event name is required.
 */
package guru.core.analytics.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EventItem(
    @SerializedName("event_name")
    val eventName: String,
    @SerializedName("item_category")
    val itemCategory: String? = null,
    @SerializedName("item_name")
    val itemName: String? = null,
    @SerializedName("value")
    val value: Number? = null,
    @SerializedName("params")
    val params: Map<String, Any>? = null,
)
