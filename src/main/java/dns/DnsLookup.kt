/*
 * Resolves the TXT record of a discovered service with one DNS query over UDP. resolveTxt sends
 * the query to the mDNS group, or to the resolver named in a system property. It then waits for a
 * matching answer and turns the record's strings into key/value attributes.
 */
package dns

import discovery.TxtRecord
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.TXTRecord
import org.xbill.DNS.Type
import service.DiscoveryService

object DnsLookup {
    // "host:port" of another resolver; without it the query goes to the mDNS group.
    const val RESOLVER_SETTING = "discovery.resolver"
    private const val MDNS = "224.0.0.251:5353"

    // Asks for the TXT record of "<name>.<type>"; null when no answer with one comes in time.
    fun resolveTxt(service: DiscoveryService): TxtRecord? {
        // The setting must hold "host:port"; the port is taken after the last colon, so a
        // non-numeric port throws NumberFormatException.
        val ziel = System.getProperty(RESOLVER_SETTING) ?: MDNS
        val name = "${service.name}.${service.type}"
        val frage = Message.newQuery(Record.newRecord(Name.fromString(name, Name.root), Type.TXT, DClass.IN))
        val daten = frage.toWire()
        DatagramSocket().use { socket ->
            socket.soTimeout = 2000
            socket.send(DatagramPacket(daten, daten.size, InetAddress.getByName(ziel.substringBeforeLast(':')), ziel.substringAfterLast(':').toInt()))
            // Datagrams longer than this buffer are cut short before parsing.
            val puffer = ByteArray(9000)
            while (true) {
                val paket = DatagramPacket(puffer, puffer.size)
                try { socket.receive(paket) } catch (_: SocketTimeoutException) { return null }
                val antwort = Message(paket.data.copyOf(paket.length))
                // mDNS answers may carry id 0; another id belongs to another query.
                if (antwort.header.id != 0 && antwort.header.id != frage.header.id) continue
                val txt = antwort.getSection(Section.ANSWER).filterIsInstance<TXTRecord>()
                    .firstOrNull { it.name == frage.question.name } ?: return null
                // Example: "pfad=/dav" gives pfad to "/dav", and "tls" gives tls to ""; a repeated
                // key keeps its last value.
                val attribute = txt.strings.associate { it.substringBefore('=') to it.substringAfter('=', "") }
                // The record stands under the name asked for; dnsjava would print it escaped ("Mein\032NAS").
                return TxtRecord(name, attribute)
            }
        }
    }
}
