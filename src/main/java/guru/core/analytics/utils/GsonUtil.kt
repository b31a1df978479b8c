package guru.core.analytics.utils

import com.google.gson.Gson

/**
 * The one Gson of the SDK: events, device info, handler info and DNS answers. Null fields are
 * left out, so a ParamValue carries only the field that is set.
 */
object GsonUtil {
    /**
     * A plain Gson() with no custom adapters. Gson skips null fields unless serializeNulls is set.
     */
    val gson: Gson = Gson()
}
