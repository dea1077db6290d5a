/*
 * Runs the Exam_Teil1 checks through TesterPeer as a client would: send the name string, echo the
 * array, read the log, then inspect the record file that the peer writes.
 */
package testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.MySerialization;

class ExamTest {

	/**
	 * JUnit supplies a new directory per test, so each record file starts empty.
	 */
	@TempDir
	Path tempDir;

	private final MySerialization serialization = new MySerialization();

	@Test
	void versionPassesWhenTheArrayComesBackAndIsRecorded() throws Exception {
		Path record = tempDir.resolve("record.txt");
		// Step E2 serves the version with 3 rows, as the assertions below expect.
		int port = Peers.startTesterPeer("E2", record.toString());
		try (Socket socket = Peers.connect(port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.writeUTF("123456 | Erika Muster");
			int[][] array = serialization.deserialize2Dim(in);
			assertEquals(3, array.length);
			serialization.serialize2Dim(array, out);
			String log = in.readUTF();
			assertTrue(log.contains("success - you passed the test."), log);
		}
		// Exactly one line, and the peer prefixes each entry with "record log: ".
		assertEquals(List.of("record log: 123456 | Erika Muster | Exam_Teil1_Version2 | bestanden"),
				Files.readAllLines(record));
	}

	@Test
	void badNameStringEndsWithoutEntryAndChangedArrayIsRecordedAsFailed() throws Exception {
		Path record = tempDir.resolve("record.txt");
		int port = Peers.startTesterPeer("E0", record.toString());
		try (Socket socket = Peers.connect(port)) {
			// No " | " separator, so the check fails before any array is sent.
			new DataOutputStream(socket.getOutputStream()).writeUTF("12345 Erika Muster");
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String log = in.readUTF();
			assertTrue(log.contains("ungültiges Stringformat"), log);
			// -1 shows that the peer closed the connection after sending the log.
			assertEquals(-1, in.read());
		}
		assertEquals(List.of(), Files.readAllLines(record));

		// The same port accepts a second connection, so the peer keeps serving after a failed
		// test.
		try (Socket socket = Peers.connect(port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.writeUTF("654321 | Max Muster");
			int[][] array = serialization.deserialize2Dim(in);
			// Row 0 always has at least one value, and even Integer.MAX_VALUE wraps to MIN_VALUE
			// here and still differs.
			array[0][0]++;
			serialization.serialize2Dim(array, out);
			String log = in.readUTF();
			assertTrue(log.contains("no success - you have not yet passed the test"), log);
		}
		assertEquals(List.of("record log: 654321 | Max Muster | Exam_Teil1_Version0 | nicht bestanden"),
				Files.readAllLines(record));
	}
}
