/*
 * Checks the two resolvers under Robolectric with the real application. CustomDns keeps its
 * answers as JSON in PreferencesManager. When the lookup has no answer it returns the addresses it
 * was given, then the stored ones, and reports failures to EventHandler. StaticDns answers from a
 * fixed list.
 */
package guru.core.analytics.data.api.dns

import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.EventHandler
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DnsTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun List<InetAddress>.ips() = map { it.hostAddress }

    @Test
    fun customDnsCachesLookupsAndFallsBackToGivenThenCachedAddresses() {
        assertTrue(CustomDns(app).lookup("localhost").ips().contains("127.0.0.1"))
        assertTrue(PreferencesManager.getInstance(app).hostAddressJson!!.contains("localhost"))

        // A host that neither the system nor Google's DNS answers here.
        PreferencesManager.getInstance(app).hostAddressJson = """{"collect.invalid":["127.0.0.2"]}"""
        // Order is asserted: addresses from the constructor come before those read back from the
        // stored JSON.
        assertEquals(listOf("127.0.0.3", "127.0.0.2"), CustomDns(app, listOf("127.0.0.3")).lookup("collect.invalid").ips())
        assertTrue(GuruAnalyticsAudit.serverIp.contains("127.0.0.3"))

        val codes = CopyOnWriteArrayList<Int>()
        // The handler stays on the shared EventHandler.INSTANCE, so it may also collect other
        // codes; contains keeps the check true whatever else arrives.
        EventHandler.INSTANCE.addEventHandler { code, _ -> codes.add(code) }
        // other.invalid is neither given nor among the stored hosts, so no address is left to
        // return.
        assertThrows(UnknownHostException::class.java) { CustomDns(app).lookup("other.invalid") }
        assertTrue(codes.contains(106)) // ERROR_DNS
    }

    @Test
    fun staticDnsAnswersTheGivenAddressesElseTheSystem() {
        // The unparseable entry is dropped without failing, and the valid one is answered for any
        // host name.
        assertEquals(listOf("127.0.0.5"), StaticDns(listOf("127.0.0.5", "not-an-ip")).lookup("collect.invalid").ips())
        assertTrue(StaticDns(listOf("not-an-ip")).lookup("localhost").ips().contains("127.0.0.1"))
        // With no list the system resolver is asked, and .invalid names never resolve.
        assertThrows(UnknownHostException::class.java) { StaticDns(null).lookup("collect.invalid") }
    }
}
