/*
 * STAND-IN AD SERVER, for tests and tries only: the real ad server can't be had here.
 * A POST whose urlencoded form holds one of its slots as a value gets a small HTML ad
 * made from that request; any other POST gets an empty body, its way of saying "no ad".
 * The ad view reaches it through the JVM's http.proxyHost and http.proxyPort settings.
 *
 * By hand: java stubs/adserver/AdServer.java PORT SLOT...
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class AdServer {

    public static void main(String[] args) throws IOException {
	HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	System.out.println(server.getAddress().getPort());
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 takes a free one.
     */
    public static HttpServer start(int port, String... slots) throws IOException {
	List<String> served = Arrays.asList(slots);
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	server.createContext("/", exchange -> answer(exchange, served));
	server.start();
	return server;
    }

    private static void answer(HttpExchange exchange, List<String> served) throws IOException {
	if (!"POST".equals(exchange.getRequestMethod())) {
	    exchange.sendResponseHeaders(405, -1);
	    exchange.close();
	    return;
	}
	String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	String slot = null;
	StringBuilder fields = new StringBuilder();
	for (String pair : form.split("&")) {
	    if (pair.isEmpty()) {
		continue;
	    }
	    int equals = pair.indexOf('=');
	    String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
	    String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
	    if (slot == null && served.contains(value)) {
		slot = value;
	    }
	    fields.append("<li>").append(escape(name)).append('=').append(escape(value)).append("</li>\n");
	}
	String html = slot == null ? ""
		: "<html><body>\n<a href=\"/click\">" + escape(slot) + "</a>\n<ul>\n" + fields
			+ "</ul>\n</body></html>\n";
	byte[] body = html.getBytes(StandardCharsets.UTF_8);
	exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
	exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
	try (OutputStream out = exchange.getResponseBody()) {
	    out.write(body);
	}
    }

    private static String escape(String text) {
	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
		.replace("'", "&#39;");
    }
}
