/*
 * Stand-in for the remote national fuel price page that WebDataReceiver downloads (the string
 * webPageFuel points at it on this machine). Serves /prezzi.html: one table per fuel type, each
 * price in a <td align="right"> cell, read from a data file of "type;region;price" lines.
 * Run: java stubs/price-server/pricestub/PriceServer.java [port] [data file]
 */
package pricestub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PriceServer {

	private final HttpServer server;

	private PriceServer(HttpServer server) {
		this.server = server;
	}

	public static PriceServer start(int port, Path dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/prezzi.html", exchange -> {
			byte[] page = page(dataFile).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		return new PriceServer(server);
	}

	public void stop() {
		server.stop(0);
	}

	/** Builds the page from the data file as it is now, so an edit shows on the next request. */
	static String page(Path dataFile) throws IOException {
		Map<String, StringBuilder> tables = new LinkedHashMap<>();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String[] fields = line.split(";");
			if (line.startsWith("#") || fields.length != 3)
				continue;
			tables.computeIfAbsent(fields[0].trim(), type -> new StringBuilder())
					.append("<tr><td>").append(fields[1].trim())
					.append("</td><td align=\"right\">").append(fields[2].trim()).append("</td></tr>\n");
		}
		StringBuilder html = new StringBuilder("<html><body>\n<h1>Prezzi medi regionali</h1>\n");
		for (Map.Entry<String, StringBuilder> table : tables.entrySet())
			html.append("<h2>").append(table.getKey()).append("</h2>\n<table>\n")
					.append("<tr><th>Regione</th><th>Prezzo</th></tr>\n")
					.append(table.getValue()).append("</table>\n");
		return html.append("</body></html>\n").toString();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/price-server/prezzi.csv");
		start(port, data);
		System.out.println("Price page on http://127.0.0.1:" + port + "/prezzi.html from " + data);
	}
}
