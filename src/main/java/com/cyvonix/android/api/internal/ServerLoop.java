package com.cyvonix.android.api.internal;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The stream proxy's accept loop on a loopback port, which it stores in the proxy.
 */
final class ServerLoop implements Runnable {

	private StreamProxy proxy;

	ServerLoop(StreamProxy owner) {
		proxy = owner;
	}

	public final void run() {
		try {
			ServerSocket server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
			proxy.port = server.getLocalPort();
			Log.i("RdioAPI", "Stream proxy listening on port " + proxy.port);
			while (true) {
				final Socket client = server.accept();
				new Thread(new Runnable() {
					public void run() {
						handle(client);
					}
				}, ServerLoop.class.getSimpleName()).start();
			}
		} catch (Exception e) {
			Log.e("RdioAPI", "Stream proxy stopped", e);
		}
	}

	/**
	 * Serves a request for /m/<track key>, with an optional "Range: bytes=N-". The active stream is
	 * used if it is for that track and offset and still unread; otherwise the registered track is
	 * streamed again from the offset. An unregistered track gets a 404.
	 */
	private void handle(Socket client) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
			String[] requestLine = String.valueOf(reader.readLine()).split(" ");
			String key = requestLine.length > 1 && requestLine[1].startsWith("/m/") ? requestLine[1].substring(3) : null;
			int offset = 0;
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				if (line.toLowerCase().matches("range: *bytes=\\d+-.*")) {
					offset = Integer.parseInt(line.substring(line.indexOf('=') + 1, line.indexOf('-')));
				}
			}
			StreamServer connection = null;
			synchronized (StreamProxy.playerCache) {
				StreamRequest request = (StreamRequest) StreamProxy.playerCache.get(key);
				if (request != null) {
					connection = StreamProxy.activeConnection;
					if (connection == null || connection.served || !connection.key.equals(key) || connection.offset != offset) {
						if (connection != null) {
							connection.close();
						}
						connection = new StreamServer(request.key, request.quality, request.bufferedOnly, offset);
						connection.start(60 * 60 * 1000);
						StreamProxy.activeConnection = connection;
					}
					connection.served = true;
				}
			}
			if (connection != null) {
				connection.serve(client);
			} else {
				client.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
				client.close();
			}
		} catch (Exception e) {
			Log.w("RdioAPI", "Could not serve the player. " + e);
			try {
				client.close();
			} catch (Exception ignored) {
			}
		}
	}
}
