/*
 * Looks up the TXT record for one service and copies changed attributes onto each tracked service
 * with the same short name. A failed lookup sends only discoveryTxtResolveFailed with "null". A
 * record with no full name returns without sending any event.
 */
package discovery

import dns.DnsLookup
import service.DiscoveryEvents
import service.DiscoveryService

class DiscoveryTxtResolver(
    private val service: DiscoveryService,
    private val manager: DiscoveryManager
) {
    suspend fun resolve() {
        val eventNames = manager.eventNames
        val txt: TxtRecord? = DnsLookup.resolveTxt(service)
        if (txt == null) {
            manager.sendEvent(eventNames["discoveryTxtResolveFailed"]!!, listOf(service, "null"))
            return
        }
        val attributes = txt.attributes
        // The service name is the part of the resolved name before the first dot.
        val shortName = txt.fullName?.split(".", limit = 2)?.get(0) ?: return
        manager.services.filter { it.name == shortName }.forEach {
            // Unchanged attributes send no event and publish no update, so repeated resolutions of
            // the same record stay silent.
            if (it.txt != attributes) {
                manager.sendEvent(eventNames["discoveryTxtResolved"]!!, listOf(it, attributes))
                it.txt = attributes
                DiscoveryEvents.publishUpdate(manager, "discoveryServiceUpdated", it)
            }
        }
    }
}
