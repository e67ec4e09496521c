// Stand-in for the app's backend server (https://app-backend.example and http://app-backend.example): a small
// server on the JDK's com.sun.net.httpserver, HTTPS on port 443 and HTTP on port 80 of the address that
// app-backend.example resolves to (127.0.0.1 unless the hosts file says otherwise), with the same handlers, answering from the in-memory Store seeded from seed.json. This file holds the server, the request
// parsing (query, form, multipart, session cookie) and the image output; Api.java answers the requests.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Backend {
	static final Object LOCK = new Object();
	/** Test hook: requests to this path get a down server's 503 page. */
	public static volatile String unavailable;
	static Store store;
	static boolean started;

	/** Loads the seed and starts both servers once; later calls do nothing. */
	public static synchronized void start() {
		if (started)
			return;
		System.setProperty("java.awt.headless", "true");
		reset();
		final Exception[] failure = new Exception[1];
		// The servers' dispatcher threads take their daemon flag from the thread that starts them.
		Thread starter = new Thread(new Runnable() {
			public void run() {
				try {
					ExecutorService pool = Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "backend");
						t.setDaemon(true);
						return t;
					});
					char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
					KeyStore keys = KeyStore.getInstance("PKCS12");
					try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "stubs/backend/backend.p12"))) {
						keys.load(in, password);
					}
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(keys, password);
					SSLContext ssl = SSLContext.getInstance("TLS");
					ssl.init(kmf.getKeyManagers(), null, null);
					InetAddress address;
					try {
						address = InetAddress.getByName("app-backend.example");
					} catch (UnknownHostException e) {
						address = InetAddress.getByName("127.0.0.1");
					}
					HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
					https.setHttpsConfigurator(new HttpsConfigurator(ssl));
					HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
					for (HttpServer server : new HttpServer[] { https, http }) {
						server.createContext("/", Backend::handle);
						server.setExecutor(pool);
						server.start();
					}
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] != null)
			throw new RuntimeException("backend stand-in did not start", failure[0]);
		started = true;
	}

	/** Throws away every change and reloads the state from the seed file. */
	public static void reset() {
		unavailable = null;
		try {
			Store fresh = Store.load(System.getProperty("backend.seed", "stubs/backend/seed.json"));
			synchronized (LOCK) {
				store = fresh;
			}
		} catch (Exception e) {
			throw new RuntimeException("cannot load the backend seed", e);
		}
	}

	public static Store store() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("backend stand-in on https://127.0.0.1:443 and http://127.0.0.1:80");
		new CountDownLatch(1).await();
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals(unavailable)) {
				byte[] page = "<html><body>503 Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(503, page.length);
				ex.getResponseBody().write(page);
				return;
			}
			Request req = new Request(ex);
			Reply reply;
			synchronized (LOCK) {
				req.store = store;
				Long userId = req.sessionId == null ? null : store.sessions.get(req.sessionId);
				req.user = userId == null ? null : store.users.get(userId);
				reply = Api.answer(req);
			}
			if (reply.cookie != null)
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + reply.cookie + "; Path=/");
			ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				byte[] body = ("{\"error\":" + org.json.JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(500, body.length);
				ex.getResponseBody().write(body);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** One request: path, parameters from the query and a form or multipart body, the session cookie. */
	static class Request {
		String method, path, sessionId, base;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, Part> parts = new HashMap<String, Part>();
		Store store;
		Store.User user;

		Request(HttpExchange ex) throws Exception {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getRawPath();
			if (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			String host = ex.getRequestHeaders().getFirst("Host");
			// image URLs name the host the client used; images load without cookies, so over plain HTTP
			base = "http://" + (host == null ? "app-backend.example" : host.replace(":443", ""));
			parseQuery(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			String cookies = ex.getRequestHeaders().getFirst("Cookie");
			if (cookies != null)
				for (String c : cookies.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("JSESSIONID"))
						sessionId = kv[1];
				}
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null || body.length == 0)
				return;
			if (type.startsWith("application/x-www-form-urlencoded")) {
				// the app's UrlEncodedFormEntity encodes in ISO-8859-1 unless a charset is named
				Charset cs = charset(type, StandardCharsets.ISO_8859_1);
				parseQuery(new String(body, StandardCharsets.ISO_8859_1), cs);
			} else if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, attribute(type, "boundary"));
			}
		}

		void parseQuery(String query, Charset cs) throws Exception {
			if (query == null)
				return;
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].isEmpty())
					continue;
				params.put(URLDecoder.decode(kv[0], cs.name()), kv.length < 2 ? "" : URLDecoder.decode(kv[1], cs.name()));
			}
		}

		void parseMultipart(byte[] body, String boundary) {
			byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, dash, 0);
			while (pos >= 0) {
				int start = pos + dash.length;
				if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-'))
					break;
				start += 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int end = indexOf(body, next, headEnd + 4);
				if (headEnd < 0 || end < 0)
					break;
				Part part = new Part();
				for (String line : new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
					String lower = line.toLowerCase();
					if (lower.startsWith("content-disposition:")) {
						part.name = attribute(line, "name");
						part.filename = attribute(line, "filename");
					} else if (lower.startsWith("content-type:"))
						part.type = line.substring(line.indexOf(':') + 1).trim();
				}
				part.data = Arrays.copyOfRange(body, headEnd + 4, end);
				if (part.name != null) {
					if (part.filename == null)
						params.put(part.name, new String(part.data, charset(part.type == null ? "" : part.type, StandardCharsets.UTF_8)));
					else
						parts.put(part.name, part);
				}
				pos = end + 2;
			}
		}

		String param(String name) {
			String v = params.get(name);
			return v == null ? null : v.trim();
		}

		Long id(String name) {
			try {
				return Long.valueOf(param(name));
			} catch (Exception e) {
				return null;
			}
		}

		int number(String name, int otherwise) {
			try {
				return Integer.parseInt(param(name));
			} catch (Exception e) {
				return otherwise;
			}
		}

		Double decimal(String name) {
			try {
				return Double.valueOf(param(name));
			} catch (Exception e) {
				return null;
			}
		}
	}

	static class Part { String name, filename, type; byte[] data; }

	static class Reply {
		int status = 200;
		String type = "application/json;charset=UTF-8", cookie;
		byte[] body;

		static Reply json(int status, Object json) {
			Reply r = new Reply();
			r.status = status;
			r.body = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply bytes(String type, byte[] body) {
			Reply r = new Reply();
			r.type = type;
			r.body = body;
			return r;
		}
	}

	static String attribute(String header, String name) {
		for (String piece : header.split(";")) {
			String[] kv = piece.trim().split("=", 2);
			if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(name)) {
				String v = kv[1].trim();
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	static Charset charset(String contentType, Charset otherwise) {
		try {
			String cs = attribute(contentType, "charset");
			return cs == null ? otherwise : Charset.forName(cs);
		} catch (Exception e) {
			return otherwise;
		}
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A square PNG of one colour, picked from the number: placeholders for seeded pictures and icons. */
	static byte[] placeholderPng(long seed, int size) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((seed * 0.618034f) % 1f, 0.55f, 0.85f);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				img.setRGB(x, y, rgb);
		return png(img);
	}

	/** A QR code of the text, drawn with ZXing. */
	static byte[] qrPng(String text) throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.MARGIN, 2);
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
		return png(img);
	}

	static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
