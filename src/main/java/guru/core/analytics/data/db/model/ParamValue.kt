/*
 * Holds one parameter value as a string, integer or double, which Gson reads and writes under the
 * keys s, i and d.
 */
package guru.core.analytics.data.db.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ParamValue(
    @SerializedName("s")
    val stringValue: String? = null,
    @SerializedName("i")
    val intValue: Long? = null,
    @SerializedName("d")
    val floatValue: Double? = null)
