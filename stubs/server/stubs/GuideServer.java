package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the guide maker's guide API (API_DOMAIN) and bundle host (bundles.example), which
 * can't be reached: a local server answering from the files in stubs/server. The in-app list comes
 * from data/inapps.json (guide_id → lang_iso → in-app guides); any other path is the file of that
 * path under files/ (or under one of its folders), and "<folder>.zip" is files/<folder> zipped.
 * In-app guide 2's bundle (1002_inapp_es) is a broken one: it lacks its output.json.
 * The guide API is https: the same answers come on port 8443 (API_DOMAIN), with a key for
 * localhost that the build makes in target/guide-server.p12 and that the tests' JVM trusts.
 */
public class GuideServer {
	private static final File ROOT = new File("stubs/server");
	private static final File FILES = new File(ROOT, "files");
	private static HttpServer server;
	private static HttpsServer secure;

	public static synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", GuideServer::handle);
		server.start();
		secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
		secure.createContext("/", GuideServer::handle);
		secure.start();
	}

	private static SSLContext tls() throws IOException {
		try (FileInputStream in = new FileInputStream("target/guide-server.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, "guide-server".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(keys, "guide-server".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			secure.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			boolean api = path.equals("/inapps/list_inapps_in_guide.json");
			byte[] body = api ? inapps(ex.getRequestURI().getRawQuery()) : file(path.substring(1));
			if (api) {
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
			if (from > body.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			if (range != null) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			if (ex.getRequestMethod().equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", "" + (body.length - from));
				ex.sendResponseHeaders(range != null ? 206 : 200, -1);
				return;
			}
			ex.sendResponseHeaders(range != null ? 206 : 200, body.length == from ? -1 : body.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body, from, body.length - from);
			}
		} finally {
			ex.close();
		}
	}

	private static byte[] inapps(String query) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String p : (query == null ? "" : query).split("&")) {
			String[] kv = p.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		try {
			JSONObject guides = new JSONObject(new String(Files.readAllBytes(new File(ROOT, "data/inapps.json").toPath()), StandardCharsets.UTF_8));
			JSONObject langs = guides.optJSONObject("" + q.get("guide_id"));
			JSONArray list = langs == null ? null : langs.optJSONArray("" + q.get("lang_iso"));
			JSONObject response = new JSONObject().put("status", "ok").put("inapps", list == null ? new JSONArray() : list);
			return new JSONObject().put("response", response).toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static byte[] file(String path) throws IOException {
		File dir = new File(FILES, path.replaceAll("\\.zip$", ""));
		if (path.endsWith(".zip") && dir.isDirectory()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip(zip, dir, "");
			}
			return bytes.toByteArray();
		}
		File f = new File(FILES, path);
		File[] folders = FILES.listFiles();
		Arrays.sort(folders);
		for (int i = 0; !f.isFile() && i < folders.length; i++) {
			f = new File(folders[i], path);
		}
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	// Directory entries come before the files in them (the app's Unzipper needs that); a fixed
	// time keeps the bytes the same from one request to the next, so a resumed download fits.
	private static void zip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			ZipEntry e = new ZipEntry(prefix + f.getName() + (f.isDirectory() ? "/" : ""));
			e.setTime(1420070400000L);
			zip.putNextEntry(e);
			if (f.isDirectory()) {
				zip.closeEntry();
				zip(zip, f, e.getName());
			} else {
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}
}
