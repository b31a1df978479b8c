/*
 * Resolves every hostname to a settable list of dotted address strings, and falls back to the
 * system resolver when that list yields no usable address.
 */
package guru.core.analytics.data.api.dns

import java.net.InetAddress
import okhttp3.Dns

class CandidateDns(private var ipAddress: List<String>? = null) : Dns {

    private fun convert(ip: String): InetAddress? {
        return runCatching {
            val byteArr = ip.split(".").map {
                it.toInt().toByte()
            }.toByteArray()
            InetAddress.getByAddress(byteArr)
        }.getOrNull()
    }

    fun setIpAddress(ipAddress: List<String>? = null) {
        this.ipAddress = ipAddress
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val resultIpList = ipAddress?.mapNotNull { convert(it) }
        // A null list, an empty list, or a list where every entry fails to convert goes to
        // Dns.SYSTEM. Otherwise the hostname is ignored.
        return if (resultIpList.isNullOrEmpty()) {
            Dns.SYSTEM.lookup(hostname)
        } else {
            resultIpList
        }
    }

}
