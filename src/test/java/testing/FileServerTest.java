package testing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sfs.SFSProtocol;

/** Step 31 serves the folder the JVM runs in: the files written here are removed after each test. */
class FileServerTest {

	private final String prefix = "sfs-test-" + System.nanoTime() + "-";

	private final Path existing = Path.of(prefix + "existing.txt");

	private final Path uploaded = Path.of(prefix + "uploaded.txt");

	@AfterEach
	void removeFiles() throws Exception {
		Files.deleteIfExists(existing);
		Files.deleteIfExists(uploaded);
	}

	private static void sendPUT(String fileName, byte[] content, DataOutputStream out) throws Exception {
		SFSProtocol.sendHeader(SFSProtocol.PDU_PUT, fileName, out);
		out.writeLong(content.length);
		out.write(content);
	}

	/** Reads the header of the next PDU and checks its command and file name. */
	private static void expectHeader(byte cmd, String fileName, DataInputStream in) throws Exception {
		assertEquals(SFSProtocol.VERSION, in.readByte());
		assertEquals(cmd, in.readByte());
		assertEquals(fileName, in.readUTF());
	}

	private static void expectError(String fileName, byte errorCode, DataInputStream in) throws Exception {
		expectHeader(SFSProtocol.PDU_ERROR, fileName, in);
		assertEquals(errorCode, in.readInt());
		in.readUTF();
	}

	@Test
	void getSendsFilesOrErrorAndPutStoresFiles() throws Exception {
		Files.writeString(existing, "hallo welt\n");
		int port = Peers.startTesterPeer("31", "5");
		try (Socket socket = Peers.connect(port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());

			SFSProtocol.sendGET(existing.toString(), out);
			expectHeader(SFSProtocol.PDU_PUT, existing.toString(), in);
			byte[] content = new byte[(int) in.readLong()];
			in.readFully(content);
			assertEquals("hallo welt\n", new String(content, StandardCharsets.UTF_8));

			SFSProtocol.sendGET(prefix + "missing.txt", out);
			expectError(prefix + "missing.txt", SFSProtocol.ERROR_NO_SUCH_FILE, in);

			sendPUT(uploaded.toString(), "uploaded content\n".getBytes(StandardCharsets.UTF_8), out);
			expectHeader(SFSProtocol.PDU_OK, uploaded.toString(), in);
			assertEquals("uploaded content\n", Files.readString(uploaded));
		}
	}

	@Test
	void refusedPutAndClientErrorKeepThePduStreamInStep() throws Exception {
		int port = Peers.startTesterPeer("31", "5");
		try (Socket socket = Peers.connect(port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());

			String outside = "../" + uploaded;
			sendPUT(outside, "uploaded content\n".getBytes(StandardCharsets.UTF_8), out);
			expectError(outside, SFSProtocol.ERROR_CANNOT_WRITE_FILE, in);
			SFSProtocol.sendGET(prefix + "first.txt", out);
			expectError(prefix + "first.txt", SFSProtocol.ERROR_NO_SUCH_FILE, in);

			SFSProtocol.sendERROR(existing.toString(), (byte) 7, "client problem", out);
			SFSProtocol.sendGET(prefix + "second.txt", out);
			expectError(prefix + "second.txt", SFSProtocol.ERROR_NO_SUCH_FILE, in);
		}
	}
}
