// Stand-in for the game's server: serves the config and downloads from a folder and takes the
// posted events and cross-promotion requests. Start it by hand with
//   java stubs/server/GameServer.java FOLDER [PORT]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GameServer {
	private static final String FIELD_JSON = "json";

	private final File folder;
	private final List<String> posted = new ArrayList<>();
	private HttpServer server;

	public GameServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		GameServer gameServer = new GameServer(new File(args[0]));
		gameServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Serving " + args[0] + " at " + gameServer.getUrl("/"));
	}

	/**
	 * Listens on the loopback address; port 0 takes a free one.
	 */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * The values of the "json" field of every POST so far.
	 */
	public synchronized List<String> getPosted() {
		return new ArrayList<>(posted);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				String json = readField(readAll(exchange.getRequestBody()), FIELD_JSON);
				if (json != null) {
					synchronized (this) {
						posted.add(json);
					}
					System.out.println("Posted to " + exchange.getRequestURI() + ": " + json);
				}
				send(exchange, 200, String.valueOf(json != null).getBytes("UTF-8"));
			} else {
				File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
				boolean inFolder = file.getPath().startsWith(folder.getCanonicalPath() + File.separator);
				if (inFolder && file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "Not found".getBytes("UTF-8"));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static String readField(String form, String name) throws IOException {
		for (String pair : form.split("&")) {
			int separator = pair.indexOf('=');
			if (separator > 0 && name.equals(URLDecoder.decode(pair.substring(0, separator), "UTF-8"))) {
				return URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
			}
		}
		return null;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
