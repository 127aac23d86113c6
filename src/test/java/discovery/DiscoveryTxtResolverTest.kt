/*
 * Runs DiscoveryTxtResolver against a local responder and records the events the manager sends to
 * the Dart side. Each test adds one service, resolves it, and checks which events arrived and what
 * the service now holds.
 */
package discovery

import dns.DnsLookup
import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.runBlocking
import mdns.MdnsResponder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import service.DiscoveryService
import testing.DartSide

class DiscoveryTxtResolverTest {
    private val attributes = mapOf("pfad" to "/dav", "tls" to "")
    /**
     * Only "Mein NAS" has a record, so "Flur" finds none; "tls" has no "=" and becomes a key with
     * an empty value.
     */
    private val responder = MdnsResponder(mapOf("Mein NAS._baydrive._tcp.local." to listOf("pfad=/dav", "tls")))
    private val messenger = BinaryMessenger()
    private val events = DartSide.answer(messenger, "dorvetra/entdeckung", null)
    private val manager = DiscoveryManager(messenger)

    init {
        // Points DnsLookup at the responder instead of the mDNS group; JUnit creates a new
        // instance per test, and with it a new responder.
        System.setProperty(DnsLookup.RESOLVER_SETTING, responder.address())
    }

    @After
    fun stop() {
        // Cleared so later tests query the default address again.
        System.clearProperty(DnsLookup.RESOLVER_SETTING)
        responder.close()
    }

    private fun resolve(name: String, txt: Map<String, String>? = null): DiscoveryService {
        val service = DiscoveryService(name, "_baydrive._tcp.local.", txt)
        manager.services += service
        runBlocking { DiscoveryTxtResolver(service, manager).resolve() }
        return service
    }

    @Test
    fun resolvedSendsTheAttributesThenTheUpdateAndStoresThem() {
        val service = resolve("Mein NAS")
        assertEquals(attributes, service.txt)
        assertEquals(listOf("discoveryTxtResolved", "discoveryServiceUpdated"), events.map { it.method })
        assertEquals(attributes, (events[0].arguments as List<*>)[1])
        assertEquals(listOf(service.toMap()), events[1].arguments)
    }

    @Test
    fun unchangedAttributesSendNothing() {
        resolve("Mein NAS", attributes)
        // Attributes equal to the resolved ones produce no event at all.
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun missingRecordSendsTheFailure() {
        val service = resolve("Flur")
        assertEquals(listOf("discoveryTxtResolveFailed"), events.map { it.method })
        // The failure event carries the service map and the string "null".
        assertEquals(listOf(service.toMap(), "null"), events[0].arguments)
    }
}
