// Stand-in for the app's download servers (test code, not app code): see the class comment.
package com.brarinor.gcinfree;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's download servers (test code, not app code): a small file server on the
 * loopback address that serves what the app's download jobs fetch, built here in plain form.
 * <ul>
 * <li>https://downloads.example/gtab/cj.gtab (InmdListEdit's Download): a Cangjie table in the
 * engine stand-in's .gtab format, padded with '#' lines past the 100000 bytes InmdListEdit asks of
 * a default table; any other table is 404.</li>
 * <li>http://voice-files.example/ogg.zip (UnzipActivity): "ogg/" and 1198 voice files (the count the
 * progress bar assumes) named ogg/&lt;hex code point&gt;.ogg as the engine plays them: the bopomofo
 * symbols and tone marks, then CJK characters to make up the count; each a 10 ms silent 8 kHz WAV.</li>
 * <li>http://downloads.example/contrib/tsin.txt and /contrib/en.txt (PhraseEdit.tsDownload in the
 * engine stand-in, which resolves through the system, so callers write files/config/ts-download-host
 * = localhost:80): contributed phrases.</li>
 * </ul>
 * Every path is served on both ports. The build maps the host names to the loopback address
 * (-Djdk.net.hosts.file), makes the server's key (-Dstubserver.keystore, password changeit) and a
 * trust store holding its certificate (-Djavax.net.ssl.trustStore); see pom.xml. It listens where the
 * URLs point, ports 80 and 443, which needs root (or net.ipv4.ip_unprivileged_port_start=80).
 */
class DownloadServer {
	/** Path to body; callers may change it to serve something else. */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private HttpServer http;
	private HttpsServer https;

	static final String[] CONTRIB = {"上網\tㄕㄤˋ ㄨㄤˇ\n下載\tㄒㄧㄚˋ ㄗㄞˇ\n", "server\nstub\n"};

	static DownloadServer start() throws Exception {
		DownloadServer s = new DownloadServer();
		StringBuilder t = new StringBuilder("%gtab 倉頡\n%layout 13\n%selkey 1234567890\n");
		String keys = "abcdefghijklmnopqrstuvwxyz", labels = "日月金木水火土竹戈十大中一弓人心手口尸廿山女田難卜重";
		for (int i = 0; i < 26; i++)
			t.append("%key ").append(keys.charAt(i)).append(' ').append(labels.charAt(i)).append('\n')
					.append(keys.charAt(i)).append('\t').append(labels.charAt(i)).append('\n');
		t.append("ab\t明\ndd\t林\nonf\t你\nvnd\t好\n");
		while (t.length() < 101000)
			t.append("#".repeat(99)).append('\n');
		s.files.put("/gtab/cj.gtab", t.toString().getBytes(StandardCharsets.UTF_8));
		s.files.put("/ogg.zip", voiceZip());
		s.files.put("/contrib/tsin.txt", CONTRIB[0].getBytes(StandardCharsets.UTF_8));
		s.files.put("/contrib/en.txt", CONTRIB[1].getBytes(StandardCharsets.UTF_8));

		InetAddress lo = InetAddress.getLoopbackAddress();
		s.http = HttpServer.create();
		s.https = HttpsServer.create();
		try {
			s.http.bind(new InetSocketAddress(lo, 80), 0);
			s.https.bind(new InetSocketAddress(lo, 443), 0);
		} catch (BindException e) {
			s.http.stop(0);
			throw new BindException("stub download server: cannot listen on " + lo + " ports 80/443, where the app's URLs point"
					+ " (ports below 1024 need root, or another server holds them): " + e.getMessage());
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer h : new HttpServer[] {s.http, s.https}) {
			h.createContext("/", x -> {
				byte[] b = s.files.get(x.getRequestURI().getPath());
				x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
				if (b != null)
					try (OutputStream o = x.getResponseBody()) {
						o.write(b);
					}
				x.close();
			});
			h.start();
		}
		return s;
	}

	void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** A silent WAV file: 8 kHz, 8 bit, mono, 80 samples. */
	static byte[] wav() {
		ByteBuffer b = ByteBuffer.allocate(44 + 80).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 80).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(80);
		while (b.hasRemaining())
			b.put((byte) 128);
		return b.array();
	}

	static byte[] voiceZip() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] w = wav();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("ogg/"));
			int[] tones = {0x2c7, 0x2ca, 0x2cb, 0x2d9};
			for (int i = 0; i < 1198; i++) {
				int cp = i < 4 ? tones[i] : i < 41 ? 0x3105 + i - 4 : 0x4e00 + i - 41;
				z.putNextEntry(new ZipEntry(String.format("ogg/%04x.ogg", cp)));
				z.write(w);
			}
		}
		return bo.toByteArray();
	}
}
