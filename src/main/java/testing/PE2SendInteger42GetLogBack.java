/*
 * Test step that reads one 4-byte big-endian int and passes only when it equals 42. In both cases
 * it sends the result log back as a UTF string.
 */
package testing;

import java.io.IOException;
import java.io.OutputStream;

import network.ProtocolEngine;

public class PE2SendInteger42GetLogBack extends ProtocolEngineImpl implements
		ProtocolEngine {

	public PE2SendInteger42GetLogBack(OutputStream recordOS) {
		super(recordOS);
	}

	@Override
	public void run()
	{
		addToLog("ein Integer mit dem Wert 42 wird erwartet");
		try
		{
			int readInt = dais.readInt();
			if (readInt == 42)
			{
				addToLog("Wert 42 korrekt gelesen " + readInt);
				testEnded(true);
			} else
			{
				addToLog("Fehler: keine 42 gelesen, stattdessen " + readInt);
			}

			// getResultLog runs before addToLog and caches the text, so this "Sende Log zurueck"
			// line is missing from the string sent next.
			addToLog("Sende Log zurueck: " + getResultLog());
			daos.writeUTF(getResultLog());
			// Because the result text is already cached, the string that was sent does not change
			// here; only the success flag and the printed stream do.
			testEnded(false);
		} catch (IOException e)
		{
			addToLog("das war unerwartet: " + e.getLocalizedMessage() + "\n");
		}
	}

	@Override
	public String getDescription() {
		return "1. Stellen Sie eine TCP Verbindung zu diesem Prozess her.\n"
				+ "2. Senden Sie den Integerwert 42.\n"
				+ "3. Lesen einen UTF-String und geben Sie den über die Standardausgabe aus.";
	}

}
