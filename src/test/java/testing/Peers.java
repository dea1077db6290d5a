package testing;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts servers as their command lines do and connects test clients to them over loopback. */
public final class Peers {

	private Peers() {
	}

	/**
	 * The port is released on close, so another process could take it before the server binds.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	/** Runs {@code TesterPeer STEP PORT [optional...]} on a free port and returns that port. */
	static int startTesterPeer(String step, String... optional) throws Exception {
		int port = freePort();
		String[] args = new String[2 + optional.length];
		args[0] = step;
		args[1] = Integer.toString(port);
		System.arraycopy(optional, 0, args, 2, optional.length);
		// Tests connect right after main returns, so connect retries until the server listens.
		TesterPeer.main(args);
		return port;
	}

	/** Connects to 127.0.0.1:port, retrying while the server is still binding. */
	public static Socket connect(int port) throws Exception {
		// Retries every 20 ms for up to 10 s; the 30 s read timeout makes a silent server fail the
		// test instead of hanging it.
		long deadline = System.currentTimeMillis() + 10_000;
		while (true) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				socket.setSoTimeout(30_000);
				return socket;
			} catch (ConnectException notYetListening) {
				if (System.currentTimeMillis() > deadline) {
					throw notYetListening;
				}
				Thread.sleep(20);
			}
		}
	}
}
