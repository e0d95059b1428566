package server;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the game's push server: an HTTP listener on 127.0.0.1 that logs the path and query
 * of each request and answers 200.
 */
public class PushServer {
	private final HttpServer httpServer;

	/**
	 * Starts listening on a free local port.
	 */
	public PushServer() throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpServer.createContext("/", exchange -> {
			Log.i("PushServer", exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		httpServer.start();
	}

	/**
	 * The pushUrl that a game passes to the plugin.
	 */
	public String url() {
		return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
	}

	public void stop() {
		httpServer.stop(0);
	}
}
