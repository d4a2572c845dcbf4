/*
 * Stand-in for the elevation web service that MarkClickListener asks over HTTP. Reached through
 * the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the URL in the
 * app stays as written. It answers in the JSON layout the app reads, from a small table of points
 * (within 0.001 degrees), and with an empty result list elsewhere.
 * Start: java -cp target/classes elevation.ElevationServer [port]
 */
package elevation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ElevationServer {
	/** latitude, longitude, elevation in metres */
	static final double[][] TABLE = { { 45.832622, 6.865175, 4808.7 }, { 41.890210, 12.492231, 28.4 },
			{ 31.559029, 35.473190, -413.5 }, { 27.988119, 86.925026, 8848.9 } };

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ElevationServer::answer);
		server.start();
		return server;
	}

	static void answer(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String results = "";
		// Only the locations parameter is read, as one lat,lng pair; the real Elevation API also
		// takes several points joined by '|', and answers for any point, not only those near the
		// table.
		for (String param : query == null ? new String[0] : query.split("&")) {
			if (!param.startsWith("locations="))
				continue;
			String[] ll = param.substring(10).split(",");
			double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
			for (double[] p : TABLE)
				if (Math.abs(p[0] - lat) < 0.001 && Math.abs(p[1] - lng) < 0.001)
					results = "{\"elevation\":" + p[2] + ",\"location\":{\"lat\":" + lat + ",\"lng\":" + lng
							+ "},\"resolution\":30.0}";
		}
		byte[] body = ("{\"results\":[" + results + "],\"status\":\"" + (results.isEmpty() ? "ZERO_RESULTS" : "OK")
				+ "\"}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("elevation stand-in on 127.0.0.1:" + s.getAddress().getPort());
	}
}
