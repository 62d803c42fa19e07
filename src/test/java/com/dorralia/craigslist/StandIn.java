/*
 * Starts StandInServer once per JVM as a child java process on a free loopback port, then sets
 * http.proxyHost and http.proxyPort so the app's HTTP requests pass through it. A daemon thread
 * echoes each printed line and adds it to a shared list that requests filters under the same lock.
 */
package com.dorralia.craigslist;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/server's stand-in on a free loopback port, points the JVM's HTTP proxy at it and keeps
 * the lines it prints, one a request.
 */
public class StandIn {

	private static Process process;
	private static final List<String> lines = new ArrayList<String>();

	public static synchronized void start(File siteDir) throws IOException {
		if (process != null) {
			return;
		}
		int port;
		// Port 0 lets the system choose a free port; the socket is closed again so the child
		// process can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java",
				String.valueOf(port), siteDir.getPath()).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Reading the first line blocks until the server prints it; it is echoed but not kept in
		// lines.
		System.out.println("stand-in: " + out.readLine());
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					System.out.println("stand-in: " + line);
					synchronized (lines) {
						lines.add(line);
					}
				}
			} catch (IOException e) {
				// the stand-in ended
			}
		});
		// Daemon, so the reader never keeps the JVM from exiting.
		reader.setDaemon(true);
		reader.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The lines printed so far that hold every part. */
	public static List<String> requests(String... parts) {
		List<String> found = new ArrayList<String>();
		synchronized (lines) {
			for (String line : lines) {
				boolean all = true;
				for (String part : parts) {
					// With no parts every line matches.
					all &= line.contains(part);
				}
				if (all) {
					found.add(line);
				}
			}
		}
		return found;
	}
}
