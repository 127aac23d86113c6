package share;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Dart side's BayDrive share: a small WebDAV server over a local folder, on
 * loopback. Top-level folders are the devices. It answers what BayDriveAnbieter sends:
 * ~api/info and ~api/liste?pfad=, GET, PUT, MKCOL, MOVE (Destination, Overwrite F) and DELETE.
 */
public final class WebDavShare implements AutoCloseable {
	public final File root;
	private final HttpServer server;

	/** Port 0 takes a free one. */
	public WebDavShare(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL, ending in "/". */
	public String url() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code;
		byte[] body = new byte[0];
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/~api/")) {
				String query = exchange.getRequestURI().getRawQuery();
				String pfad = URLDecoder.decode(query == null ? "" : query.replaceFirst("^pfad=", ""), StandardCharsets.UTF_8);
				File file = file(pfad);
				code = file.exists() ? 200 : 404;
				if (code == 200 && path.equals("/~api/info")) {
					body = info(file).toString().getBytes(StandardCharsets.UTF_8);
				} else if (code == 200) {
					JSONArray liste = new JSONArray();
					for (File child : file.listFiles()) liste.put(info(child));
					body = liste.toString().getBytes(StandardCharsets.UTF_8);
				}
			} else {
				code = webDav(exchange, file(path));
				if (code == 200) body = Files.readAllBytes(file(path).toPath());
			}
		} catch (SecurityException e) {
			code = 403;
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private int webDav(HttpExchange exchange, File file) throws IOException {
		switch (exchange.getRequestMethod()) {
			case "GET":
				return file.isFile() ? 200 : 404;
			case "PUT": {
				if (!file.getParentFile().isDirectory()) return 409;
				boolean existed = file.exists();
				Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return existed ? 204 : 201;
			}
			case "MKCOL":
				return file.exists() ? 405 : file.mkdir() ? 201 : 409;
			case "MOVE": {
				File target = file(URI.create(exchange.getRequestHeaders().getFirst("Destination")).getPath());
				if (!file.exists()) return 404;
				if (target.exists() && "F".equals(exchange.getRequestHeaders().getFirst("Overwrite"))) return 412;
				Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// RFC 4918 answers 204 when a MOVE overwrote an existing target; here it is always
				// 201.
				return 201;
			}
			case "DELETE":
				if (!file.exists()) return 404;
				delete(file);
				return 204;
			default:
				return 405;
		}
	}

	/** The file of a share path; a path that leaves the folder is refused. */
	private File file(String pfad) throws IOException {
		File file = new File(root, pfad).getCanonicalFile();
		if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
			throw new SecurityException(pfad);
		}
		return file;
	}

	private JSONObject info(File file) {
		try {
			return new JSONObject()
					.put("name", file.equals(root) ? "BayDrive" : file.getName())
					.put("ordner", file.isDirectory())
					.put("groesse", file.isDirectory() ? 0 : file.length())
					.put("geaendert", file.lastModified())
					.put("nurLesen", !file.canWrite());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}
}
