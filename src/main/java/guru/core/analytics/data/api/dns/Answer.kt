/*
 * Holds one answer record of a JSON DNS response for Gson, with every field nullable and
 * defaulting to null.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class Answer(

        @SerializedName("name") val name: String? = null,
        @SerializedName("type") val type: Int? = null,
        @SerializedName("TTL") val ttl: Int? = null,
        @SerializedName("data") val data: String? = null

)
