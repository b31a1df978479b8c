/*
 * Gzip-compresses event JSON and sends it through the swappable analyticsApi as an
 * application/json body.
 */
package guru.core.analytics.data.api

import guru.core.analytics.utils.GZipUtils
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class DefaultGuruRepository(override var analyticsApi: AnalyticsApi) : GuruRepository {

    /**
     * uploadEvent
     */
    override fun uploadEvents(json: String): Single<Unit> {
        // A null compress result becomes a failed Single instead of a thrown exception.
        val gzipJson = GZipUtils.compress(json) ?: return Single.error(IllegalArgumentException("param json is null or gzip fail"))
        val requestBody = gzipJson.toRequestBody("application/json".toMediaTypeOrNull())
        return analyticsApi.uploadEvent(requestBody)
    }
}
