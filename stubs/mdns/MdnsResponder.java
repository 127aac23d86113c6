package mdns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Stand-in for an mDNS responder: answers DNS TXT queries on loopback, on a free port, from the
 * records it is given (full name such as "Wohnzimmer._baydrive._tcp.local." to its strings).
 */
public final class MdnsResponder implements AutoCloseable {
	private final DatagramSocket socket;
	private final Map<String, List<String>> records;

	public MdnsResponder(Map<String, List<String>> records) throws IOException {
		this.records = records;
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "mdns-responder");
		thread.setDaemon(true);
		thread.start();
	}

	/** "host:port", as the resolver setting takes it. */
	public String address() {
		return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
	}

	@Override
	public void close() {
		socket.close();
	}

	private void serve() {
		byte[] buffer = new byte[9000];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
				Record question = query.getQuestion();
				Message answer = new Message(query.getHeader().getID());
				answer.getHeader().setFlag(Flags.QR);
				answer.getHeader().setFlag(Flags.AA);
				answer.addRecord(question, Section.QUESTION);
				List<String> strings = null;
				for (Map.Entry<String, List<String>> record : records.entrySet()) {
					if (Name.fromString(record.getKey()).equals(question.getName())) strings = record.getValue();
				}
				// A real mDNS responder stays silent for names it does not own. This one always
				// replies, echoing the question, and adds one TXT record with a 120-second TTL
				// only when a known name is asked for TXT; if names repeat, the last matching
				// entry wins.
				if (question.getType() == Type.TXT && strings != null) {
					answer.addRecord(new TXTRecord(question.getName(), DClass.IN, 120, strings), Section.ANSWER);
				}
				byte[] wire = answer.toWire();
				socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed, or a packet that is no DNS message: go on until closed
			}
		}
	}
}
