/*
 * Echo test step that reads an int, a long, a UTF string and a float in that order and writes them
 * back in the same order. It then returns the result log. DataInputStream carries no type tags, so
 * the peer must write exactly this sequence. If the peer reads a long first, it gets the 4 int
 * bytes plus the first 4 bytes of the long.
 */
package testing;

import java.io.IOException;
import java.io.OutputStream;

import network.ProtocolEngine;

public class PE3SendAndReadIntegerLongUTFFloat extends ProtocolEngineImpl
		implements ProtocolEngine {

	public PE3SendAndReadIntegerLongUTFFloat(OutputStream recordOS) {
		super(recordOS);
	}

	@Override
	public void run() {
		try
		{
			addToLog("ein Integer-Wert wird erwartet");
			// Blocks until 4 bytes arrive; if the peer closes early, an EOFException goes to the
			// catch below.
			int readInt = dais.readInt();
			addToLog("Integer gelesen: " + readInt);
			addToLog("ein Long-Wert wird erwartet");
			long readLong = dais.readLong();
			addToLog("Long gelesen: " + readLong);
			addToLog("ein UTF-String wird erwartet");
			String readString = dais.readUTF();
			addToLog("UTF gelesen: " + readString);
			addToLog("ein Float-Wert wird erwartet");
			float readFloat = dais.readFloat();
			addToLog("Float gelesen: " + readFloat);
			addToLog("sende Daten zurück");
			daos.writeInt(readInt);
			daos.writeLong(readLong);
			// writeUTF adds a 2-byte length prefix, so strings longer than 65535 encoded bytes
			// throw UTFDataFormatException.
			daos.writeUTF(readString);
			daos.writeFloat(readFloat);
			addToLog("sende Log zurück");
			// testEnded comes before getResultLog so that the cached log carries the success
			// summary.
			testEnded(true);
			daos.writeUTF(getResultLog());
		} catch (IOException e)
		{
			// On any I/O failure the test is marked as failed and no data or log is sent back.
			addToLog("das war unerwartet: " + e.getLocalizedMessage() + "\n");
			testEnded(false);
		}
	}

	@Override
	public String getDescription() {
		return "1. Stellen Sie eine TCP Verbindung zu diesem Prozess her.\n"
						+ "2. Senden Sie den beliebigen Integer-Wert.\n"
						+ "3. Senden Sie den beliebigen Long-Wert.\n"
						+ "4. Senden Sie den beliebigen UTF-String.\n"
						+ "5. Senden Sie den beliebigen Float-Wert.\n"
						+ "6. Es werden die gleichen Werte in gleicher Reihenfolge zurück geschickt und außerdem die Logs als UTF-String. Prüfen Sie das!\n"
						+ "7. Wenn das ging... Lesen Sie einmal bewusst in falscher Reihenfolge, also z.B. zuerst einen Long-Wert anstelle des Integerwertes. Was passiert hier?.\n";
	}

}
