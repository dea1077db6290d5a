package network;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

public class NetworkHelper {

	public static final int DEFAULT_PORT_NUMBER = 7777;

	/**
	 * 
	 * @param portNumber
	 * @return Information über den lokalen Rechner, TCP/IP Adresse,
	 *         Portnummer..
	 * @throws UnknownHostException
	 */
	public static String tellThisServerTCPAddress(int portNumber)
			throws UnknownHostException {
		// Resolves the local host name; on a machine with several interfaces this yields only one
		// of their addresses.
		InetAddress inetAddress = Inet4Address.getLocalHost();
		StringBuilder sb = new StringBuilder();
		sb.append("ip4 address: ");
		sb.append(inetAddress.getHostAddress());
		sb.append(" (name: ");
		sb.append(inetAddress.getCanonicalHostName());
		sb.append(") | port: ");
		sb.append(portNumber);
		return sb.toString();

	}

	/**
	 * Get ServerSocket. Wir verwenden ab 4444 jeden freien Port.
	 * 
	 * @return ServerSocket auf dem ersten freien Port
	 * @throws IOException
	 */
	public static ServerSocket getServerSocket() throws IOException {
		// Tries ports 4444 to 4543; only a BindException moves on to the next port, other
		// IOExceptions propagate. After 100 failures the post-increment leaves attempts at 101,
		// which the message reports.
		int port = 4444;
		int attempts = 0;
		while (attempts++ < 100 ) {
			try {
				return new ServerSocket(port);

			} catch ( BindException e ) {
				port++;
			}
		}

		System.err.println("give up looking for a free port after " + attempts + " attemps" );
		throw new IOException( "give up looking for a free port after " + attempts + " attemps" );
	}

}
