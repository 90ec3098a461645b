/*
 * Helpers for tests that speak RADIUS. addSwitches registers the switch rows, freePort picks a UDP
 * port, and each packet object gathers attributes through chained calls that use
 * AccountingAuthenticationUtil's own append methods. send frames the request, keeps its
 * authenticator and uses it again to verify the reply.
 */
package com.zenratix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A switch played by a test: builds a RADIUS request, sends it from a socket bound to
 * the switch address and reads the reply, whose identifier and response authenticator it checks.
 * Reply attributes read as "vendor/type/text" (vendor 0 for standard attributes).
 */
public class RadiusTestPacket {

	/** The test switches: ssID 3000 + type, address 127.3.0.type, secret "secret" + type. */
	public static void addSwitches() throws Exception {
		for (int type = 5; type <= 8; type++) {
			// insert ignore lets several test classes in one run call this without failing on ids
			// that already exist.
			TestDatabase.execute("insert ignore into vbSharedSecret (ssID, ip, NASTypeID, ssSecret) values (?,?,?,?)", 3000 + type, "127.3.0." + type, type, "secret" + type);
		}
	}

	public static int freePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	final int code;
	/**
	 * A random identifier per packet, so a reply meant for another request fails the identifier
	 * check.
	 */
	final byte id = (byte) new Random().nextInt(256);
	byte[] attributes = new byte[0];
	int timeout = 3000;

	public RadiusTestPacket(int code) {
		this.code = code;
	}

	public RadiusTestPacket attr(int type, String value) {
		attributes = AccountingAuthenticationUtil.append(false, type, attributes, value);
		return this;
	}

	public RadiusTestPacket attr(int type, int value) {
		attributes = AccountingAuthenticationUtil.append(false, type, attributes, value);
		return this;
	}

	public RadiusTestPacket vsa(int vendor, int type, String value) {
		attributes = AccountingAuthenticationUtil.appendMVTS(true, vendor, type, attributes, value);
		return this;
	}

	public RadiusTestPacket timeout(int millis) {
		timeout = millis;
		return this;
	}

	/** The reply, or null when none came within the timeout. */
	public Reply send(String fromIP, int port, String secret) throws Exception {
		// The header is 20 bytes: code, identifier, two length bytes and a 16-byte authenticator.
		int length = 20 + attributes.length;
		byte[] authenticator = new byte[16];
		if (code == 4) {
			// RFC 2866: MD5 of the packet with a zero authenticator, then the secret
			authenticator = md5(header(code, id, length), authenticator, attributes, secret.getBytes());
		} else {
			// Other codes get a random request authenticator.
			new Random().nextBytes(authenticator);
		}
		ByteBuffer request = ByteBuffer.allocate(length).put(header(code, id, length)).put(authenticator).put(attributes);
		// Binding the local address to fromIP makes the datagram's source the switch address
		// registered in vbSharedSecret.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(fromIP, 0))) {
			socket.setSoTimeout(timeout);
			socket.send(new DatagramPacket(request.array(), length, new InetSocketAddress("127.0.0.1", port)));
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				return null;
			}
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			// The length is big-endian in bytes 2 and 3 and must equal the datagram's size.
			int replyLength = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
			assertEquals(data.length, replyLength, "length field");
			assertEquals(id, data[1], "identifier");
			byte[] replyAttributes = Arrays.copyOfRange(data, 20, data.length);
			// The expected response authenticator is MD5 of the reply's code, identifier and
			// length, the request authenticator, the reply attributes and the secret.
			assertArrayEquals(md5(header(data[0], id, replyLength), authenticator, replyAttributes, secret.getBytes()), Arrays.copyOfRange(data, 4, 20), "response authenticator");
			return new Reply(data[0], replyAttributes);
		}
	}

	static byte[] header(int code, byte id, int length) {
		// The high byte comes first, then the low byte: a length of 300 gives bytes 1 and 44.
		return new byte[] {(byte) code, id, (byte) (length >> 8), (byte) length};
	}

	static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (byte[] part : parts) {
			md5.update(part);
		}
		return md5.digest();
	}

	public static class Reply {
		public final int code;
		public final List<String> attributes = new ArrayList<String>();

		Reply(int code, byte[] data) {
			this.code = code;
			// Each attribute is type, length, value; the loop stops at a truncated header or at a
			// length below 2, which would never advance i.
			for (int i = 0; i + 2 <= data.length && (data[i + 1] & 0xFF) >= 2; i += data[i + 1] & 0xFF) {
				int type = data[i] & 0xFF;
				int end = i + (data[i + 1] & 0xFF);
				if (type == 26) {
					// Vendor-specific attribute: 4-byte vendor id, then vendor type and vendor
					// length, so the text starts 8 bytes after the attribute start.
					int vendor = ByteBuffer.wrap(data, i + 2, 4).getInt();
					attributes.add(vendor + "/" + (data[i + 6] & 0xFF) + "/" + new String(data, i + 8, end - i - 8));
				} else {
					attributes.add("0/" + type + "/" + new String(data, i + 2, end - i - 2));
				}
			}
		}
	}
}
