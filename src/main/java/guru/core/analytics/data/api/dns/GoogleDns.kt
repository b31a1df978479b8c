/*
 * Resolves hostnames for OkHttp by querying Google's JSON DNS-over-HTTPS service instead of the
 * system resolver. Lazy properties build a chain on first use: logging interceptor, then HTTP
 * client, then the Retrofit service. Each lookup blocks the calling thread while the suspend
 * request runs, keeps only A-record answers and parses them into IPv4 addresses. It throws
 * UnknownHostException when no address survives.
 */
package guru.core.analytics.data.api.dns

import android.util.Log
import guru.core.analytics.data.api.logging.Level
import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.utils.GsonUtil
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlin.lazy
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class GoogleDns : Dns {
    private val loggingInterceptor by lazy {
        LoggingInterceptor.Builder()
            .setLevel(Level.BASIC)
            .log(Log.INFO)
            .request("DnsRequest")
            .response("DnsResponse")
            .build()
    }
    /**
     * These 90-second timeouts apply to the DNS query itself, so a stalled request can hold up
     * lookup for that long in each phase.
     */
    private val googleDnsOkHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()
    }
    private val googleDnsApi: GoogleDnsApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Retrofit.Builder()
            .baseUrl(GoogleDnsApiHost.API)
            .client(googleDnsOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
            .build()
            .let {
                GoogleDnsApi.Creator.newInstance(it)
            }
    }

    // Parses a dotted IPv4 string into an address; null if it cannot be parsed.
    private fun convert(ip: String): InetAddress? =
        kotlin.runCatching {
            InetAddress.getByAddress(
                ip.split(".")
                    .map {
                        it.toInt().toByte()
                    }.toByteArray()
            )
        }
            .getOrNull()

    override fun lookup(hostname: String): List<InetAddress> {
        val ipList =
            runBlocking {
                googleDnsApi.ip(hostname)
                    .answer
                    ?.filter { answer ->
                        // type 1 is an A record
                        answer.type == 1
                    }?.mapNotNull { answer ->
                        answer.data
                    }
            }

        if (!ipList.isNullOrEmpty()) {
            val resultIpList =
                ipList.mapNotNull { ip ->
                    convert(ip)
                }
            if (resultIpList.isNotEmpty()) {
                return resultIpList
            }
        }

        throw UnknownHostException("Broken Google dns lookup of $hostname")
    }
}
