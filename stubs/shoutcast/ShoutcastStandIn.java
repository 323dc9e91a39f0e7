// Stand-in for a Shoutcast station, which is not rebuilt here. It streams a generated tone as WAV
// audio on / and, like a Shoutcast server, reports its own real counts on /7.html: current
// listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
// It listens on this machine's loopback address only.
// Start: java stubs/shoutcast/ShoutcastStandIn.java [port]      (port 8000 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ShoutcastStandIn {
	static final int SAMPLE_RATE = 8000;
	static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
	static final int MAX_LISTENERS = 32;
	static final String SONG_TITLE = "Stand-in Tone";

	static final AtomicInteger current = new AtomicInteger();
	static final AtomicInteger peak = new AtomicInteger();
	static final Set<String> unique = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/7.html", ShoutcastStandIn::status);
		server.createContext("/", ShoutcastStandIn::stream);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Shoutcast stand-in on http://localhost:" + server.getAddress().getPort() + "/");
	}

	static void status(HttpExchange exchange) throws IOException {
		String line = current.get() + "," + 1 + "," + peak.get() + "," + MAX_LISTENERS + "," + unique.size() + "," + BITRATE_KBPS + "," + SONG_TITLE;
		byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void stream(HttpExchange exchange) throws IOException {
		if (current.incrementAndGet() > MAX_LISTENERS) {
			current.decrementAndGet();
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		peak.accumulateAndGet(current.get(), Math::max);
		unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
		exchange.getResponseHeaders().set("icy-name", "Stand-in station");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, 0);
			out.write(wavHeader());
			byte[] second = new byte[SAMPLE_RATE];
			for (long sample = 0; ; ) {
				for (int i = 0; i < second.length; i++, sample++) {
					second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
				}
				out.write(second);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			current.decrementAndGet();
			exchange.close();
		}
	}

	/**
	 * 8-bit mono PCM with the largest sizes the format allows, as a stream has no end.
	 */
	static byte[] wavHeader() {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
		header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
		return header.array();
	}
}
