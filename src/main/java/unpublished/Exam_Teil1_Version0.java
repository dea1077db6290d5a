/*
 * Runs one exam check over a connection: reads a "Matrikelnummer | Name" string, sends a random
 * two-dimensional int array with version+1 rows, reads it back and compares the two. The outcome
 * goes into the record stream as one entry and, with the log, back to the client as a UTF string.
 * Subclasses only choose the version.
 */
package unpublished;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

import network.ProtocolEngine;

import testing.ProtocolEngineImpl;
import testing.Utils;

import utils.MySerialization;

public class Exam_Teil1_Version0 extends ProtocolEngineImpl implements ProtocolEngine {

	/**
	 * Row count minus one: version 0 sends 1 row, version 4 sends 5.
	 */
	private final int version;

	public Exam_Teil1_Version0(OutputStream recordOS) {
		this(recordOS, 0);
	}

	protected Exam_Teil1_Version0(OutputStream recordOS, int version) {
		super(recordOS);
		this.version = version;
	}

	@Override
	public void run() {
		try
		{
			addToLog("ein UTF-String \"Matrikelnummer | Name\" wird erwartet");
			String matrikelAndName = dais.readUTF();
			// An unreadable name string ends the test here, before any array is sent and without a
			// record entry.
			if (!Utils.checkMatrikelAndName(matrikelAndName, this))
			{
				testEnded(false, true);
				return;
			}

			Random random = new Random();
			int[][] sample = new int[version + 1][];
			for (int row = 0; row < sample.length; row++)
			{
				// Each row holds 1 to 10 ints from the full int range, so row 0 is never empty.
				sample[row] = random.ints(1 + random.nextInt(10)).toArray();
			}
			MySerialization serialization = new MySerialization();
			addToLog("sende zweidimensionales int-Array mit " + sample.length + " Zeilen: " + Arrays.deepToString(sample));
			serialization.serialize2Dim(sample, daos);

			addToLog("das gleiche Array wird zurück erwartet");
			int[][] readArray = serialization.deserialize2Dim(dais);
			addToLog("Array gelesen: " + Arrays.deepToString(readArray));
			// deepEquals compares row by row, so both the row lengths and every value must match.
			boolean success = Arrays.deepEquals(sample, readArray);
			if (!success)
			{
				addToLog("Fehler: das gelesene Array weicht vom gesendeten ab");
			}

			// The record entry is written for pass and fail alike, but not on the IOException path
			// below.
			writeRecordEntry(matrikelAndName + " | " + getClass().getSimpleName() + " | "
					+ (success ? "bestanden" : "nicht bestanden"));
			testEnded(success);
			daos.writeUTF(getResultLog());
		} catch (IOException e)
		{
			// A broken or closed stream lands here: the test fails, nothing is recorded and no log
			// is written from here.
			addToLog("das war unerwartet: " + e.getLocalizedMessage() + "\n");
			testEnded(false);
		}
	}

	@Override
	public String getDescription() {
		return "1. Stellen Sie eine TCP Verbindung zu diesem Prozess her.\n"
						+ "2. Senden Sie Ihre Matrikelnummer und Ihren Namen als UTF-String im Format \"Matrikelnummer | Name\".\n"
						+ "3. Lesen Sie ein zweidimensionales int-Array mit " + (version + 1) + " Zeile(n).\n"
						+ "   Format: Anzahl der Zeilen als int, dann je Zeile ihre Laenge als int und danach ihre int-Werte.\n"
						+ "4. Senden Sie das gleiche Array im gleichen Format zurück.\n"
						+ "5. Lesen Sie das Ergebnis und die Logs als UTF-String.\n";
	}

}
