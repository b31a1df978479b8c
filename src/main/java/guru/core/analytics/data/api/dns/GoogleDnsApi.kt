/*
 * Retrofit service for the resolve endpoint; Creator builds it from a Retrofit whose base URL
 * supplies the host.
 */
package guru.core.analytics.data.api.dns

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

internal interface GoogleDnsApi {
    @GET("resolve")
    suspend fun ip(@Query("name") name: String): IpResponse

    object Creator {
        fun newInstance(retrofit: Retrofit): GoogleDnsApi {
            return retrofit.create(GoogleDnsApi::class.java)
        }
    }
}
