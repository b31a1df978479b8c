/*
 * Resolves hostnames for OkHttp from a fixed list of IPv4 strings, falling back to the system
 * resolver when the list is absent or none of it parses. Whichever source answers, the result is
 * recorded in GuruAnalyticsAudit.serverIp and reported to EventHandler with a [Static] or
 * [Default] prefix.
 */
package guru.core.analytics.data.api.dns

import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.net.InetAddress
import okhttp3.Dns

class StaticDns(
    private val ipAddress: List<String>? = null
) : Dns {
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

    /**
     * The hostname is ignored on the static path: every host maps to the same parsed list, and
     * entries that fail to parse are dropped.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val resultIpList =
            ipAddress?.mapNotNull { ip ->
                convert(ip)
            }
        if (!resultIpList.isNullOrEmpty()) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_LOOKUP, "[Static]:${resultIpList}")
            GuruAnalyticsAudit.serverIp = resultIpList.toString()
            return resultIpList
        }

        Dns.SYSTEM.lookup(hostname).let { ipList ->
            GuruAnalyticsAudit.serverIp = ipList.toString()
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_LOOKUP, "[Default]:${ipList}")
            return ipList
        }
    }
}
