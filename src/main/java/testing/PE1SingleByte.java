/*
 * Test step that reads one raw byte from the socket, marks the test as passed, and writes back
 * that value plus one.
 */
package testing;

import java.io.IOException;
import java.io.OutputStream;

import network.ProtocolEngine;

public class PE1SingleByte extends ProtocolEngineImpl implements ProtocolEngine {

	public PE1SingleByte(OutputStream recordOS) {
		super(recordOS);
	}

	@Override
	public void run() {
		addToLog("ein einzelnes Byte wird erwartet (senden Sie das ueber den OutputStream des Sockets)");
		int readInt = 0;
		try
		{
			// read returns 0 to 255, or -1 at end of stream; on -1 the test still counts as passed
			// and 0 is written back.
			readInt = is.read();
			addToLog("Konnte ein Byte lesen: " + readInt);
			// Success is recorded before the reply, so a failing write does not change the result.
			testEnded(true);
			addToLog("Sende ein Byte zurueck: " + readInt);
			// write keeps only the low 8 bits: 255 read gives 256, which arrives as 0.
			os.write(readInt + 1);
		} catch (IOException e)
		{
			addToLog("das war unerwartet: " + e.getLocalizedMessage() + "\n");
		}
	}

	@Override
	public String getDescription() {
		return "1. Stellen Sie eine TCP Verbindung zu diesem Prozess her.\n"
						+ "2. Senden Sie ein beliebiges Byte.\n"
						+ "3. Lesen Sie das Byte, dass Sie zurück bekommen.\n"
						+ "4. Der andere Prozess liest das Byte, erhöht es um eins. Prüfen Sie, ob das stimmt.\n"
						+ "5. Senden Sie ein Byte mit dem Wert 255. Was erhalten Sie als Wert. Was passiert hier?";
	}

}
