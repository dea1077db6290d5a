/*
 * Drives TestProtocolServer end to end over loopback. One server is started for the whole class.
 * Each test opens sockets, writes HELLO and FINAL PDUs field by field and checks the single UTF
 * reply. The passing test also captures standard output to find the server's success line.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testing.Peers;

class TestProtocolServerTest {

	/**
	 * Shared by every test, since the server is started once in startServer.
	 */
	private static int port;

	@BeforeAll
	static void startServer() throws Exception {
		port = Peers.freePort();
		Thread server = new Thread(() -> {
			try {
				TestProtocolServer.main(new String[] {Integer.toString(port)});
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// main loops on accept forever, so a daemon thread keeps it from holding the JVM open
		// after the tests.
		server.setDaemon(true);
		server.start();
	}

	/**
	 * HELLO field order: protocol name, type byte, current time as long, address.
	 */
	private static void sendHello(DataOutputStream out) throws Exception {
		out.writeUTF("TestProtocol1.0");
		out.writeByte(ConnectionHandler.PDU_TYPE_HELLO);
		out.writeLong(System.currentTimeMillis());
		out.writeUTF("127.0.0.1");
	}

	/**
	 * FINAL field order: protocol name, type byte, address, the float under test, a short, the
	 * name and the number.
	 */
	private static void sendFinal(DataOutputStream out, float pi) throws Exception {
		out.writeUTF("TestProtocol1.0");
		out.writeByte(ConnectionHandler.PDU_TYPE_FINAL);
		out.writeUTF("127.0.0.1");
		out.writeFloat(pi);
		out.writeShort(42);
		out.writeUTF("Erika Muster");
		out.writeUTF("123456");
	}

	@Test
	void helloThenFinalPassesAndLogsTheSuccess() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is global, so lines printed by the server's handler threads land in this
		// buffer too; the finally block restores it even when an assertion fails.
		System.setOut(new PrintStream(captured, true));
		try (Socket socket = Peers.connect(port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			sendHello(out);
			sendFinal(out, 3.1415f);
			String reply = new DataInputStream(socket.getInputStream()).readUTF();
			assertTrue(reply.contains("Glueckwunsch"), reply);
		} finally {
			System.setOut(stdout);
		}
		String printed = captured.toString();
		assertTrue(printed.contains("Success: Erika Muster | 123456 | 127.0.0.1"), printed);
	}

	@Test
	void wrongValueAndWrongOrderAreReported() throws Exception {
		try (Socket socket = Peers.connect(port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			sendHello(out);
			// 2.5 instead of the expected 3.1415, so the reply names both values.
			sendFinal(out, 2.5f);
			String reply = new DataInputStream(socket.getInputStream()).readUTF();
			assertTrue(reply.contains("Sie sind noch nicht fertig"), reply);
			assertTrue(reply.contains("Senden Sie bitte anstelle von 2.5 den Wert 3.1415"), reply);
		}
		// A fresh connection that sends FINAL without HELLO checks the order rule on its own.
		try (Socket socket = Peers.connect(port)) {
			sendFinal(new DataOutputStream(socket.getOutputStream()), 3.1415f);
			String reply = new DataInputStream(socket.getInputStream()).readUTF();
			assertTrue(reply.contains("Sie sind noch nicht fertig"), reply);
			assertTrue(reply.contains("Sie senden die PDUs in der falschen Reihenfolge"), reply);
		}
	}
}
