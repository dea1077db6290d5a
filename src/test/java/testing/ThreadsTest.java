package testing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ThreadsTest {

	/** Acks each of the 10 ints at once and returns their (wrapping) sum. */
	private static int ackTenInts(Socket socket) {
		try {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			int sum = 0;
			for (int i = 0; i < 10; i++) {
				int value = in.readInt();
				out.writeInt(value);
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
			try (Socket second = Peers.connect(in.readInt())) {
				CompletableFuture<Integer> firstSum = CompletableFuture.supplyAsync(() -> ackTenInts(first));
				CompletableFuture<Integer> secondSum = CompletableFuture.supplyAsync(() -> ackTenInts(second));
				new DataOutputStream(first.getOutputStream()).writeInt(firstSum.get() + secondSum.get());
				String log = in.readUTF();
				assertTrue(log.contains("success - you passed the test."), log);
			}
		}
	}
}
