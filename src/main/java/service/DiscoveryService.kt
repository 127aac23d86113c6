/*
 * A discovered service; txt stays null until resolved and appears as null in toMap.
 */
package service

// A discovered service: its instance name, its type (e.g. "_baydrive._tcp.local.") and its TXT attributes.
class DiscoveryService(val name: String, val type: String, var txt: Map<String, String>? = null) {
    fun toMap(): Map<String, Any?> = mapOf("name" to name, "type" to type, "txt" to txt)
}
