/*
 * Serves bodies of zero bytes from a loopback HTTP server on a port chosen at start, which url
 * reads back.
 */
package com.ralvetor.islam2020;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A local HTTP server on 127.0.0.1 for the tests: /track*.mp3 is audio, /page.html is a web page,
 * anything else is missing.
 */
final class TrackServer implements AutoCloseable {

	static final int TRACK_SIZE = 40000;

	private final HttpServer server;

	TrackServer() throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final boolean track = path.startsWith("/track") && path.endsWith(".mp3");
			final int status = track || path.equals("/page.html") ? 200 : 404;
			// Every body is all zero bytes; a 404 still sends 10 bytes with the HTML content type.
			final byte[] body = new byte[track ? TRACK_SIZE : 10];
			exchange.getResponseHeaders().set("Content-Type", track ? "audio/mpeg" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
