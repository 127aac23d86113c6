/*
 * Sends one event for a service; an event name missing from eventNames makes getValue throw
 * NoSuchElementException.
 */
package service

import discovery.DiscoveryManager

object DiscoveryEvents {
    fun publishUpdate(manager: DiscoveryManager, event: String, service: DiscoveryService) {
        manager.sendEvent(manager.eventNames.getValue(event), listOf(service))
    }
}
