/*
 * Checks the simple TesterPeer steps one per test, each on its own freshly started peer: the byte
 * step, the int step, the echo step and the idle timeout. Each test acts as the client a student
 * would write and reads the peer's final UTF log.
 */
package testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class TesterPeerStepsTest {

	private static final String SUCCESS = "success - you passed the test.";
	private static final String NO_SUCCESS = "no success - you have not yet passed the test";

	@Test
	void step1ReturnsTheByteIncreasedByOne() throws Exception {
		int port = Peers.startTesterPeer("1");
		try (Socket socket = Peers.connect(port)) {
			// A single byte; the reply is that byte plus one, modulo 256.
			socket.getOutputStream().write(7);
			assertEquals(8, socket.getInputStream().read());
		}
		try (Socket socket = Peers.connect(port)) {
			socket.getOutputStream().write(255);
			// 255 + 1 wraps to 0 within one byte.
			assertEquals(0, socket.getInputStream().read());
		}
	}

	@Test
	void step2Accepts42AndRejectsOtherInts() throws Exception {
		// port before step, as the command line allows
		int port = Peers.freePort();
		TesterPeer.main(new String[] {Integer.toString(port), "2"});
		try (Socket socket = Peers.connect(port)) {
			new DataOutputStream(socket.getOutputStream()).writeInt(42);
			String log = new DataInputStream(socket.getInputStream()).readUTF();
			assertTrue(log.contains(SUCCESS), log);
		}
		try (Socket socket = Peers.connect(port)) {
			// Any int other than 42 fails; 41 is the nearest case.
			new DataOutputStream(socket.getOutputStream()).writeInt(41);
			String log = new DataInputStream(socket.getInputStream()).readUTF();
			assertTrue(log.contains(NO_SUCCESS), log);
		}
	}

	@Test
	void step3EchoesIntLongUtfAndFloatThenSendsTheLog() throws Exception {
		int port = Peers.startTesterPeer("3");
		try (Socket socket = Peers.connect(port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(-5);
			// 2^40 does not fit an int, so a peer reading it as an int would lose bytes and shift
			// the rest.
			out.writeLong(1L << 40);
			// Non-ASCII letters take two bytes each in writeUTF, which checks the length prefix.
			out.writeUTF("Grüße");
			out.writeFloat(2.5f);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			assertEquals(-5, in.readInt());
			assertEquals(1L << 40, in.readLong());
			assertEquals("Grüße", in.readUTF());
			assertEquals(2.5f, in.readFloat());
			String log = in.readUTF();
			assertTrue(log.contains(SUCCESS), log);
		}
	}

	@Test
	void idleClientGetsTheLogAndIsDisconnected() throws Exception {
		// With the extra argument 1 and no data sent, the peer gives up after at least one idle
		// second, as its log states.
		int port = Peers.startTesterPeer("2", "1");
		try (Socket socket = Peers.connect(port)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String log = in.readUTF();
			assertTrue(log.contains("CONNECTION WAS IDLE AT LEAST 1 SECOND(S)"), log);
			assertTrue(log.contains(NO_SUCCESS), log);
			// End of stream: the peer closes the connection after sending the log.
			assertEquals(-1, in.read());
		}
	}
}
