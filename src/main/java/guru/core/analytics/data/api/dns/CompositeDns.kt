/*
 * Tries its resolvers in a fixed order and returns the first address list obtained without
 * UnknownHostException. The result is also stored in GuruAnalyticsAudit and reported to the event
 * handler. Each resolver, and the ordered list of lookup functions, is built lazily under
 * synchronization on first use. setCandidateIpAddress changes the candidate resolver's list in
 * place, so later lookups use the new list.
 */
package guru.core.analytics.data.api.dns

import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Dns
import okhttp3.dnsoverhttps.DnsOverHttps
import timber.log.Timber

/**
 * 先嘗試 DNS over https, 失敗時降到候選 IP (無候選 IP 時使用系統 DNS)
 */
class CompositeDns(
        val ipAddress: List<String>? = null
) : Dns {

    companion object {
        @JvmStatic
        val tag = "CompositeDns"
    }

    private val lazyDnsOverHttps =
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
                // The DNS-over-HTTPS resolver gets its own OkHttpClient with a response cache of
                // 10L * 1024 * 1024 bytes (10 MiB). The bootstrap hosts let it reach the query URL
                // without resolving that name through itself.
                val cacheDir = File("cacheDir", "dnscache")
                val bootstrapClient = OkHttpClient.Builder()
                        .cache(Cache(cacheDir, 10L * 1024 * 1024))
                        .build()
                DnsOverHttps.Builder().client(bootstrapClient)
                        .url("https://dns.google/dns-query".toHttpUrl())
                        .bootstrapDnsHosts(
                                InetAddress.getByName("8.8.4.4"),
                                InetAddress.getByName("8.8.8.8")
                        ).build()
            }

    private val dnsOverHttps: Dns by lazyDnsOverHttps

    private val lazyGoogleDns =
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
                GoogleDns()
            }

    private val googleDns by lazyGoogleDns

    private val lazyCandidateDns =
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
                CandidateDns(ipAddress)
            }

    private val candidateDns: CandidateDns by lazyCandidateDns

    private val lazyLookupService =
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
                // List order is priority: index 0 is DNS over HTTPS and index 1 is the candidate
                // list, and the index is logged as the depth.
                listOf<(hostName: String) -> List<InetAddress>>(
                        {
                            dnsOverHttps.lookup(hostname = it)
                        }, {
                            candidateDns.lookup(hostname = it)
                        }
                )
            }

    private val lookupService by lazyLookupService

    /**
     * Reading candidateDns here creates it if needed. Passing null makes it defer to system DNS.
     */
    fun setCandidateIpAddress(ipAddress: List<String>? = null) {
        candidateDns.setIpAddress(ipAddress)
    }

    @Suppress("NewApi")
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        var error: UnknownHostException? = null
        // Exceptions other than UnknownHostException are not caught, so they leave lookup at once
        // and later resolvers are skipped.
        lookupService.forEachIndexed { index, resolve ->
            try {
                val ipList = resolve(hostname)
                Timber.tag(tag)
                        .i("lookup: $hostname, depth: $index, ipList: $ipList")
                GuruAnalyticsAudit.serverIp = ipList.toString()
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_LOOKUP, "[Composite($index)]:$ipList")
                // This non-local return exits lookup with the first successful list. For example,
                // if DNS over HTTPS fails and the candidate list gives two addresses, depth 1 is
                // logged and those two are returned.
                return ipList
            } catch (e: UnknownHostException) {
                // Only the first failure is kept, so the thrown exception comes from the earliest
                // resolver that failed.
                error = error ?: e
            }
        }

        // With a non-empty resolver list, every failure path sets error, so the fallback message
        // covers only an empty list.
        throw error
                ?: UnknownHostException("Broken dns lookup of $hostname")
    }

}
