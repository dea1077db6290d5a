/*
 * Speaks the SFS protocol to the step-31 peer over one socket: GET of a present file and a missing
 * file, PUT of new content, and cases that must not break the PDU framing. Each reply is read
 * field by field. A PDU read too short or too long would shift every later check.
 */
package testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sfs.SFSProtocol;

/** Step 31 serves the folder the JVM runs in: the files written here are removed after each test. */
class FileServerTest {

	/**
	 * nanoTime makes the names unique, so files already in the working folder are never touched or
	 * matched.
	 */
	private final String prefix = "sfs-test-" + System.nanoTime() + "-";

	private final Path existing = Path.of(prefix + "existing.txt");

	private final Path uploaded = Path.of(prefix + "uploaded.txt");

	@AfterEach
	void removeFiles() throws Exception {
		// deleteIfExists, since a failing test may leave either file unwritten.
		Files.deleteIfExists(existing);
		Files.deleteIfExists(uploaded);
	}

	/**
	 * PUT body: the length as a long, then exactly that many bytes.
	 */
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
		// The byte code widens to int for the comparison. The message text is read and dropped so
		// that the next PDU starts aligned.
		assertEquals(errorCode, in.readInt());
		in.readUTF();
	}

	/** Whether this JVM, which runs the server too, holds the file open (Linux). */
	private static boolean isOpen(Path file) throws Exception {
		// /proc/self/fd holds a link for each open file. Comparing real paths avoids mismatches
		// caused by the relative name.
		Path target = file.toRealPath();
		try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
			return descriptors.anyMatch(descriptor -> {
				try {
					return Files.readSymbolicLink(descriptor).equals(target);
				} catch (Exception closedMeanwhile) {
					return false;
				}
			});
		}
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
			// The length arrives as a long; the cast is fine for this 11-byte file.
			byte[] content = new byte[(int) in.readLong()];
			in.readFully(content);
			assertEquals("hallo welt\n", new String(content, StandardCharsets.UTF_8));

			SFSProtocol.sendGET(prefix + "missing.txt", out);
			expectError(prefix + "missing.txt", SFSProtocol.ERROR_NO_SUCH_FILE, in);
			// Checked after the next reply, so the server has finished the first GET by then.
			assertFalse(isOpen(existing), "the sent file is still open");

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
			// The refused PUT's content must still be consumed, because the GET right after gets
			// its own error and not bytes of the upload.
			expectError(outside, SFSProtocol.ERROR_CANNOT_WRITE_FILE, in);
			SFSProtocol.sendGET(prefix + "first.txt", out);
			expectError(prefix + "first.txt", SFSProtocol.ERROR_NO_SUCH_FILE, in);

			// No reply is expected to a client ERROR; the next PDU read answers the GET.
			SFSProtocol.sendERROR(existing.toString(), (byte) 7, "client problem", out);
			SFSProtocol.sendGET(prefix + "second.txt", out);
			expectError(prefix + "second.txt", SFSProtocol.ERROR_NO_SUCH_FILE, in);

			// a PUT whose content ends early is refused, not padded
			SFSProtocol.sendHeader(SFSProtocol.PDU_PUT, uploaded.toString(), out);
			out.writeLong(10);
			out.write("12345".getBytes(StandardCharsets.UTF_8));
			// Closing our output gives the server end of stream after 5 of the 10 announced bytes.
			socket.shutdownOutput();
			expectError(uploaded.toString(), SFSProtocol.ERROR_CANNOT_WRITE_FILE, in);
			// The file keeps just the 5 bytes that arrived.
			assertEquals("12345", Files.readString(uploaded));
		}
	}
}
