/*
 * An OkHttp Dns that resolves a hostname through a chain of fallbacks: the system resolver, then a
 * Google DNS API query, then the configured upload IPs plus addresses saved from earlier lookups,
 * and finally a remote-config step. Addresses from the system and Google lookups are merged into
 * an in-memory map. That map is loaded lazily from JSON in PreferencesManager and written back
 * whenever an entry changes. Each resolved list is stored in GuruAnalyticsAudit.serverIp and
 * reported to EventHandler as EVENT_LOOKUP.
 */
package guru.core.analytics.data.api.dns

import android.content.Context
import com.google.gson.reflect.TypeToken
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.GsonUtil
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.Dns

class CustomDns(
    private val context: Context,
    private val uploadIpAddress: List<String>? = null
) : Dns {
    @Volatile
    private var googleDnsApi: GoogleDnsApi? = null

    /**
     * The map is built on first use. Blank JSON, a parse error, or a result that cannot be cast to
     * a MutableMap all give an empty map, so lookups never fail here.
     */
    private val cachedHostAddress: MutableMap<String, List<String>> by lazy {
        val hostAddressJson = PreferencesManager.getInstance(context).hostAddressJson
        runCatching {
            if (!hostAddressJson.isNullOrBlank()) {
                val mapType = object : TypeToken<Map<String?, List<String?>?>?>() {}.type
                GsonUtil.gson.fromJson<Map<String, List<String>>?>(
                    hostAddressJson,
                    mapType
                ) as? MutableMap<String, List<String>>
            } else {
                null
            }
        }.getOrNull() ?: mutableMapOf()
    }

    internal fun provideGoogleDnsApi(
        context: Context,
    ): GoogleDnsApi = synchronized(this) {
        googleDnsApi ?: ServiceLocator.createGoogleDnsApi(context).apply {
            googleDnsApi = this
        }
    }

    /**
     * Only UnknownHostException moves a lookup to the next stage; any other exception from a stage
     * propagates to OkHttp unchanged.
     */
    override fun lookup(hostname: String): List<InetAddress> = try {
        Dns.SYSTEM.lookup(hostname).also { ipList ->
            cacheHostAddress(hostname, ipList.map { it.hostAddress })
        }
    } catch (e: UnknownHostException) {
        try {
            lookupByGoogleDns(hostname)
        } catch (e: UnknownHostException) {
            try {
                lookupByCacheAndRemote(hostname)
            } catch (e: UnknownHostException) {
                // ERROR_DNS is reported only after the system, Google and cache stages have all
                // failed.
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS, e.message)
                lookupByRemoteConfig(hostname)
            }
        }
    }.also { ipList ->
        GuruAnalyticsAudit.serverIp = ipList.toString()
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_LOOKUP, "[Custom]:$ipList")
    }

    private fun lookupByGoogleDns(
        hostname: String,
    ): List<InetAddress> {
        val dnsApi = provideGoogleDnsApi(context)
        // The call blocks the calling thread, which is OkHttp's caller thread, until the Google
        // API responds.
        val ipList = runBlocking {
            dnsApi.ip(hostname).answer
                // keep only A records (DNS type 1)
                ?.filter { it.type == 1 }
                ?.mapNotNull { it.data }
        }
        if (!ipList.isNullOrEmpty()) {
            // The raw strings are cached before conversion, so later cache lookups can reuse them.
            cacheHostAddress(hostname, ipList)
            val resultIpList = ipList.mapNotNull { convert(it) }
            if (resultIpList.isNotEmpty()) {
                return resultIpList
            }
        }
        throw UnknownHostException("Broken Google dns lookup of $hostname")
    }

    private fun lookupByRemoteConfig(
        hostname: String,
    ): List<InetAddress> {
        throw UnknownHostException("Broken remote config lookup of $hostname")
    }

    private fun convert(ip: String): InetAddress? = runCatching {
        InetAddress.getByAddress(ip.split(".").map { it.toInt().toByte() }.toByteArray())
    }.getOrNull()

    /**
     * This method is synchronized because it mutates the shared map and rewrites the stored JSON.
     * Both lists are sorted before comparing, so a cached [a, b] and a new [b, a] count as equal
     * and nothing is written.
     */
    @Synchronized
    private fun cacheHostAddress(
        hostname: String,
        hostAddressList: List<String?>
    ) {
        val addressList = hostAddressList.filterNotNull()
        if (addressList.isEmpty()) return
        try {
            val cacheHostAddressList = cachedHostAddress[hostname]?.sorted()
            if (addressList.sorted() != cacheHostAddressList) {
                cachedHostAddress[hostname] = addressList
                PreferencesManager.getInstance(context).hostAddressJson =
                    GsonUtil.gson.toJson(cachedHostAddress)
            }
        } catch (e: Exception) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS_CACHE, e.message)
        }
    }

    private fun lookupByCacheAndRemote(
        hostname: String,
    ): List<InetAddress> {
        // The configured upload IPs come first, followed by any cached addresses for this host.
        val ipList = uploadIpAddress?.toMutableList() ?: mutableListOf()
        cachedHostAddress[hostname]?.let {
            if (it.isNotEmpty()) {
                ipList.addAll(it)
            }
        }
        if (ipList.isNotEmpty()) {
            val resultIpList = ipList.mapNotNull { convert(it) }
            if (resultIpList.isNotEmpty()) {
                return resultIpList
            }
        }
        throw UnknownHostException("Broken cache dns lookup of $hostname")
    }
}
