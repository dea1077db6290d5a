/*
 * Covers the two-connection step 41: a client acks ints on both sockets at once and reports their
 * total. SendAndAckIntegerThread is also run alone on in-memory streams to check its echo and its
 * sum.
 */
package testing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ThreadsTest {

	/** Acks each of the 10 ints at once and returns their (wrapping) sum. */
	private static int ackTenInts(Socket socket) {
		try {
			// Nagle's algorithm is off, so each 4-byte ack leaves at once.
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			int sum = 0;
			for (int i = 0; i < 10; i++) {
				int value = in.readInt();
				out.writeInt(value);
				// Overflow wraps silently, as int addition does.
				sum += value;
			}
			return sum;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void clientAckingOnBothConnectionsPasses() throws Exception {
		int port = Peers.startTesterPeer("41", "10");
		try (Socket first = Peers.connect(port)) {
			DataInputStream in = new DataInputStream(first.getInputStream());
			// The first int on the first connection is the port for the second connection.
			try (Socket second = Peers.connect(in.readInt())) {
				CompletableFuture<Integer> firstSum = CompletableFuture.supplyAsync(() -> ackTenInts(first));
				CompletableFuture<Integer> secondSum = CompletableFuture.supplyAsync(() -> ackTenInts(second));
				// Both ack loops run at the same time on the common pool. get waits for each, and
				// the sum of both totals goes back on the first socket.
				new DataOutputStream(first.getOutputStream()).writeInt(firstSum.get() + secondSum.get());
				String log = in.readUTF();
				assertTrue(log.contains("success - you passed the test."), log);
			}
		}
	}

	@Test
	void receivingThreadAcksEachIntAndSumsThem() throws Exception {
		ByteArrayOutputStream values = new ByteArrayOutputStream();
		DataOutputStream valuesOut = new DataOutputStream(values);
		for (int i = 1; i <= 10; i++) {
			valuesOut.writeInt(i * 1000);
		}
		ByteArrayOutputStream acks = new ByteArrayOutputStream();
		SendAndAckIntegerThread receiver = new SendAndAckIntegerThread(
				new DataInputStream(new ByteArrayInputStream(values.toByteArray())),
				new DataOutputStream(acks), 10, false, 10, null);
		receiver.start();
		receiver.join();
		// Byte-equal acks mean every int came back once, in order.
		assertArrayEquals(values.toByteArray(), acks.toByteArray());
		// 1000 + 2000 + ... + 10000 = 1000 * 55 = 55000.
		assertEquals(55000, receiver.getSum());
	}
}
