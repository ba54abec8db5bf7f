/*
 * Stand-in for the content download server that /url.txt names (FourthSealGame state 40 opens
 * <url>?key=<code>): an outside service that is not rebuilt. A code is a purchase, so this
 * stand-in passes none: it answers every request 403 with no body, on 127.0.0.1 only. Start:
 * java -cp target/classes com.quarotix.j2me.games.fourthseal.KeyServer (runs until stopped).
 */
package com.quarotix.j2me.games.fourthseal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class KeyServer {
	/** The port /url.txt names. */
	public static final int PORT = 18642;

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(403, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start();
	}
}
