/*
 * Gson model of a resolve reply; answer stays null when the reply omits it.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class IpResponse(
    @SerializedName("Answer")
    val answer: List<Answer>? = null,
)
