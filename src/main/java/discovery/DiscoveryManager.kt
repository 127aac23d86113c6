/*
 * Sends discovery events about services to the Dart side over the "dorvetra/entdeckung" channel,
 * and holds the list of services found so far.
 */
package discovery

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import service.DiscoveryService

// Keeps the discovered services and reports discovery events to the Dart side.
class DiscoveryManager(messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "dorvetra/entdeckung")

    // Event name -> method the Dart side answers.
    val eventNames = listOf("discoveryTxtResolveFailed", "discoveryTxtResolved", "discoveryServiceUpdated")
        .associateWith { it }

    /**
     * Filled by callers; nothing in this class reads it.
     */
    val services = mutableListOf<DiscoveryService>()

    // Services travel as maps, as a channel carries only plain values.
    fun sendEvent(name: String, args: List<Any?>) {
        // Example: args [service, "null"] go out as [service.toMap(), "null"]; the null callback
        // means no answer is awaited.
        channel.invokeMethod(name, args.map { if (it is DiscoveryService) it.toMap() else it }, null)
    }
}
