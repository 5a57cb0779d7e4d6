package arc.network;

import arc.http.ChunkedHttpOutputStream;
import arc.http.Http;
import arc.http.HttpInputStream;
import arc.http.HttpParser;
import arc.http.HttpRequest;
import arc.io.DataIo;
import arc.io.DataStreamIo;
import arc.message.DimeInMessage;
import arc.message.DimeRecord;
import arc.message.InMessage;
import arc.message.OutMessage;
import arc.message.Packet;
import arc.message.PacketizedInMessage;
import arc.network.transport.NetworkConnection;
import arc.streams.ChunkedOutputStream;
import arc.streams.NonCloseOutputStream;
import arc.streams.StreamCopy;
import arc.utils.CanAbort;
import arc.utils.ProgressMonitor;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.Iterator;

import javax.net.ssl.SSLException;

/**
 * Sending and receiving of network messages.
 * 
 * <pre>
 * 
 * <b>Packetized Message Format</b>
 *
 *  A packetized message has the following format. Each packet makes
 *  up a part of the complete message.
 *
 *             PACKET [TYPE][FLAG][LENGTH][PART][ETYPELEN][ETYPE]
 *              FIELD [   1][   1][    8 ][   4][     2  ][<var> ]
 *
 *             [PACKETDATA]
 *             [  <var>  ]
 *
 *     where:
 *
 *     TYPE     is the packet type - 0x01
 *     FLAG     is a bitwise or of flags. If the flag 0x01 is set then the bytes of
 *              PACKETDATA are compressed.
 *     LENGTH   is the length in bytes of PACKETDATA, or -1 if PACKETDATA is chunked
 *     PART     is the number of packets remaining in the message - 0 if this is the
 *              last packet in a message
 *     ETYPELEN is the length in bytes of the UTF-8 encoded packet type
 *     ETYPE    is the packet type
 * </pre>
 * 
 * @see PacketizedInMessage
 *
 */

public class Network {
	/**
	 * Marker value written ahead of framed data; the ping marker below differs from it only in its
	 * second byte.
	 */
	public static final int MAGIC = 0xac17ec7a;

	/**
	 * Written alone by ping() as an unsigned int, so a reader can tell a keep-alive from a message
	 * by its first four bytes.
	 */
	public static final int PING = 0xac18ec7a;

	public static InMessage next(InputStream in) throws Throwable {
		return new PacketizedInMessage(in);
	}

	public static InMessage nextDIME(DataInputStream in) throws Throwable {
		return new DimeInMessage(in);
	}

	/**
	 * Reads the next incoming message from an HTTP response on the given stream.
	 */
	public static InMessage nextHttp(InputStream in) throws Throwable {
		try {
			HttpRequest h = HttpParser
					.nextResponse(new HttpInputStream(in));
			if (h == null) {
				throw new ExIO("No HTTP data available.");
			}
			if (!h.hasNext()) {
				throw new Exception("HTTP-SVC reply missing message content.");
			}
			InMessage msg;
			if ("application/dime".equalsIgnoreCase(
					h.controlValue("Content-Type"))) {
				msg = nextDIME(new DataInputStream(h.next()));
			} else {
				msg = next(h.next());
			}
			// Without a persistent connection the connection is closed once the
			// message has been executed.
			String cxnKey = h.controlValue("Connection");
			// A response with no Connection header is treated like "close", so only an explicit
			// keep-alive value keeps the connection open after the message runs.
			if (cxnKey == null || cxnKey.equalsIgnoreCase("close")) {
				msg.setCloseAfterExecute(true);
			}
			return msg;
		} catch (SSLException t) {
			// Converted to an I/O exception.
			throw new ExIO(t.getMessage());
		} catch (SocketException t) {
			// Converted to an I/O exception.
			throw new ExIO(t.getMessage());
		}
	}

	public static void ping(DataOutputStream out) throws Throwable {
		DataStreamIo.writeUnsignedInt(out, PING);
	}

	/**
	 * Returns -1 as soon as any packet is chunked, because the total length cannot be known in
	 * advance; callers then switch to chunked transfer.
	 */
	public static long packageSize(OutMessage msg) {
		long size = 0;
		Packet p;
		for (Iterator it = msg.packets(); it.hasNext();) {
			p = (Packet) it.next();
			if (p.length() == -1)
				return -1;
			// Each packet has a 16 byte header: type 1, flag 1, length 8, part 4, type length 2.
			size += 16;
			if (p.type() != null)
				try {
					// The type counts by its UTF-8 byte length, matching what send() writes. For
					// example, a 100 byte packet typed "xml" adds 16 + 3 + 100 = 119.
					size += p.type().getBytes("UTF-8").length;
				} catch (Throwable e) {
				}
			size += p.length();
		}
		return size;
	}

	/*
	 * Compute the encoded DIME size of all packets of the message.
	 */

	public static long dimePackageSize(OutMessage msg) {
		long size = 0;
		Packet p;
		for (Iterator it = msg.packets(); it.hasNext();) {
			p = (Packet) it.next();
			String id = p.id();
			size = size + DimeRecord.encodedSize(p.type(), id, p.length());
		}
		return size;
	}

	private static String _httpUrl = null;

	public static void setHttpURL(String http) {
		_httpUrl = http;
	}

	/**
	 * @param pm
	 *             May be null.
	 */
	public static void sendHttp(String host, int port, int proto,
			boolean viaProxy, String proxyUser, String proxyPass,
			String cookie, NetworkConnection nc, OutMessage msg,
			ProgressMonitor pm, StreamCopy.AbortCheck ac) throws Throwable {
		if (nc == null) {
			throw new AssertionError("Network connection is null");
		}
		try {
			String url;
			switch (proto) {
			case 1:
				url = _httpUrl;
				break;
			case 2:
				url = _httpUrl;
				break;
			default:
				throw new Exception("Invalid HTTP protocol: " + proto);
			}
			if (url == null) {
				throw new Exception(
						"Cannot send messages via HTTP. HTTP URL not initialized.");
			}
			long size = packageSize(msg);
			// The 128 bytes are headroom for the HTTP header on top of the body size. -1 is passed
			// through unchanged so the connection knows no length is fixed.
			OutputStream out = nc.output(size == -1 ? -1
					: 128 + size);
			PrintStream ps = new PrintStream(out);
			String header = createHeader(proto, host, port, url, viaProxy,
					proxyUser, proxyPass, cookie, size);
			ps.print(header);
			// The header has already been printed, so only the body is chunk-encoded.
			// NonCloseOutputStream lets the close below end the chunking without closing the
			// connection.
			if (size == -1) {
				out = new BufferedOutputStream(
						new ChunkedHttpOutputStream(
								new NonCloseOutputStream(out)), 1024);
			}
			send(nc, out, msg, pm, ac);
			if (size == -1) {
				// Closing writes the terminating chunk. A sized body needs no close and leaves the
				// stream open for reuse.
				out.close();
			}
		} catch (SSLException t) {
			throw new ExIO(t.getMessage(), t);
		} catch (SocketException t) {
			throw new ExIO(t.getMessage(), t);
		} catch (IOException t) {
			throw new ExIO(t.getMessage(), t);
		}
	}

	private static String createHeader(int proto, String host, int port,
			String url, boolean viaProxy, String proxyUser,
			String proxyPass, String cookie, long msgSize)
					throws Throwable {
		String h = "POST ";
		if (proto == 1)
			h += "http://";
		else
			h += "https://";
		// An address containing ':' is taken as IPv6 and bracketed so the port separator stays
		// unambiguous, for example [::1]:8443.
		if (host.contains(":")) {
			host = "[" + host + "]";
		}
		h += host + ":" + port + url + " HTTP/1.1\r\n";
		h += "Host: " + host + ":" + port + "\r\n";
		h += "User-Agent: Mediaflux/4.0\r\n";
		h += "Connection: keep-alive\r\n";
		h += "Keep-Alive: 300\r\n";
		if (viaProxy) {
			h += "Proxy-Connection: keep-alive\r\n";
			if (proxyUser != null) {
				h += "Proxy-Authorization: Basic "
						+ Http.authorization(null, proxyUser,
								proxyPass) + "\r\n";
			}
		}
		if (cookie != null) {
			h += "Cookie: " + cookie + "\r\n";
		}
		h += "Content-Type: application/mflux\r\n";
		// The header must match how the body is framed: chunked when packageSize gave -1,
		// otherwise the exact byte count.
		if (msgSize == -1) {
			h += "Transfer-Encoding: chunked\r\n";
		} else {
			h += "Content-Length: " + msgSize + "\r\n";
		}
		h += "\r\n";
		return h;
	}

	public static void send(NetworkConnection nc, OutMessage msg,
			StreamCopy.AbortCheck ac) throws Throwable {
		long size = packageSize(msg);
		// Passes -1 on through when any packet is chunked.
		send(nc, nc.output(size), msg, null, ac);
	}

	public static void send(OutputStream os, OutMessage m) throws Throwable {
		Network.send(null, os, m, null, null);
	}

	private static class IoAbortCheck implements CanAbort, StreamCopy.AbortCheck {

		/**
		 * Number of bytes StreamCopy copies between abort checks.
		 */
		private long _btc;
		/**
		 * Volatile so that an abort() from another thread is seen by the copying thread.
		 */
		private volatile boolean _aborted = false;

		public IoAbortCheck(long btc) {
			_btc = btc;
		}

		@Override
		public long bytesToCopyBeforeChecking() {
			return _btc;
		}

		@Override
		public boolean hasBeenAborted() {
			return _aborted;
		}

		@Override
		public void abort() throws Throwable {
			_aborted = true;
		}
	}

	public static void send(NetworkConnection nc, OutputStream out,
			OutMessage msg, ProgressMonitor pm, StreamCopy.AbortCheck ac)
					throws Throwable {
		try {
			/*
			 * packet length
			 */
			long length = 0;
			short etl = 0;
			byte[] et = null;
			byte[] head = new byte[16];
			boolean compress = false;
			int bidx = 0;
			/*
			 * number of packets remaining
			 */
			int part = msg.nbOfPackets() - 1;
			int nb = 0;
			Packet p;
			for (Iterator it = msg.packets(); it.hasNext();) {
				p = (Packet) it.next();
				// Only compress mode 2 sets the compressed flag; any other mode sends the data as
				// is.
				compress = p.compressMode() == 2;
				byte flags = (byte) 0;
				if (compress)
					flags = (byte) (flags | 1);
				length = p.length();
				/*
				 * packet type
				 */
				if (p.type() == null)
					et = null;
				else
					et = p.type().getBytes("UTF-8");
				/*
				 * packet type length
				 */
				if (et == null) {
					etl = 0;
				} else {
					// The cast to short limits the type to 32767 UTF-8 bytes; longer types would
					// write a wrong length.
					etl = (short) et.length;
				}
				/*
				 * write packet header
				 */
				bidx = 0;
				bidx = DataIo.writeByte(head, bidx, (byte) 1);
				bidx = DataIo.writeByte(head, bidx, flags);
				bidx = DataIo.writeLong(head, bidx, length);
				bidx = DataIo.writeInt(head, bidx, part--);
				bidx = DataIo.writeShort(head, bidx, etl);
				// The header is always exactly 16 bytes, the same fixed size that packageSize
				// counts.
				out.write(head, 0, 16);
				/*
				 * write packet type
				 */
				if (etl != 0) {
					out.write(et, 0, et.length);
				}
				// The first packet, or any send without a monitor or connection, goes out without
				// progress tracking.
				if (nb < 1 || pm == null || nc == null) {
					transmit(out, p, length, ac);
				} else {
					/*
					 * Packets after the first are sent with the progress monitor attached.
					 */
					out.flush();
					nc.setOutputProgressMonitor(pm, length, true);
					try {
						transmit(out, p, length, ac);
						// NB - mustn't close the stream as we will use
						// it again for future packets and we will create
						// extra chunks if we close here.
						out.flush();
					} finally {
						// Runs even if transmit fails, so the monitor is never left attached for
						// later packets.
						nc.clearOutputProgressMonitor();
						if (pm != null) {
							pm.end(0);
						}
					}
				}
				// Each packet is released once it is sent; msg.discard() in the finally block
				// releases the rest even after a failure.
				p.discard();
				nb++;
			}
			out.flush();
		} finally {
			msg.discard();
		}
	}

	private static void transmit(OutputStream os, Packet p, long length,
			StreamCopy.AbortCheck ac) throws Throwable {
		if (length == -1) {
			// A chunked packet gets its own chunk stream ending in an end marker. The reader finds
			// the packet end from that marker, because the header length is -1.
			os = new BufferedOutputStream(new ChunkedOutputStream(
					new NonCloseOutputStream(os)), 1024);
			try {
				p.copyTo(os, ac);
			} finally {
				// writes the EOS marker and doesn't close the underlying stream (nc)
				os.close();
			}
		} else {
			p.copyTo(os, ac);
		}
	}

	/**
	 * Sends an outgoing message as DIME records.
	 * 
	 * @param out OutputStream
	 * @param msg OutMessage
	 */
	public static void sendAsDIME(DataOutputStream out, OutMessage msg)
			throws Throwable {
		try {
			Packet p;
			/*
			 * is first
			 */
			boolean first = true;
			/*
			 * is last
			 */
			boolean last;
			int typet;
			String id;
			for (Iterator it = msg.packets(); it.hasNext();) {
				p = (Packet) it.next();
				// The DIME message-end flag goes only on the record for which the iterator has
				// nothing further.
				if (it.hasNext()) {
					last = false;
				} else {
					last = true;
				}
				id = p.id();
				if (p.typeType() == 1) {
					typet = 1;
				} else {
					typet = 2;
				}
				DimeRecord.encode(out, first, last, typet, p.type(),
						id, p.stream(), p.length());
				// Only the first record carries the message-begin flag.
				first = false;
			}
			out.flush();
		} catch (SocketException t) {
			// Converted to an I/O exception.
			throw new ExIO(t.getMessage());
		} finally {
			msg.discard();
		}
	}
	
	public static String convertMACToString(byte[] mac) {
        if (mac == null)
            return (null);
        StringBuilder sb = new StringBuilder();
 
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // Each byte is printed as two hex digits, so a negative byte such as -1 gives "ff" and
            // not a sign-extended value.
            sb.append(String.format("%02x", b));
        }
        
        // An empty array gives null rather than "". Otherwise the result is upper case, for
        // example {0x0a,0x1b} gives "0A:1B".
        String macAddress = sb.toString().trim().length() == 0 ? null : sb.toString().trim();
        return macAddress == null ? null : macAddress.toUpperCase();
    }
}
