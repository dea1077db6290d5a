import java.net.ServerSocket;

import network.NetworkHelper;

/**
 * Startet den Server fuer TestProtocol1.0: jede akzeptierte Verbindung
 * wird von einem eigenen ConnectionHandler geprueft.
 */
public class TestProtocolServer {

	public static void main(String[] args) throws Exception {

		if (args.length < 1) {
			System.err.println("Port number required");
			System.exit(1);
		}
		int port = Integer.parseInt(args[0]);

		ServerSocket serverSocket = new ServerSocket(port);
		System.out.println(ConnectionHandler.PROTOCOL_NAME + " server: "
				+ NetworkHelper.tellThisServerTCPAddress(port));

		while (true) {
			new ConnectionHandler(serverSocket.accept()).start();
		}
	}
}
