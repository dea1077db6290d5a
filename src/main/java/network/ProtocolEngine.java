package network;

import java.io.IOException;
import java.net.Socket;

/**
 * One engine serves one connection; the factory replaces it after each connection.
 */
public interface ProtocolEngine extends Runnable {

	/**
	 * Used by ProtocolEngineThreadFactory when no idle limit is given.
	 */
	public static final int DEFAULT_MAX_IDLE_IN_SECONDS = 1;

	/**
	 * Variant without an explicit idle limit.
	 */
	void startWithSocket(Socket s, int testAttemptNumber) throws IOException;

	/**
	 * 
	 * @param s
	 *            Verbindung, die wir zu behandeln haben.
	 * @param testAttemptNumber
	 *            Auf welchem Testversuch sind wir (für Logging Zwecke)
	 * @param maxIdleSeconds
	 *            Maximale Länge der Sende-Pause (Sekunden)
	 * @throws IOException
	 *             Netzfehler
	 */
	void startWithSocket(Socket s, int testAttemptNumber, int maxIdleSeconds) throws IOException;

	void addToLog(String string);

	/**
	 * 
	 * @return Die Aufgabenbeschreibung, die wir am Anfang ausgeben. Z.B:
	 *         "Warte erst 30 Sekunden, dann schreibe 'asldkflasdf' uns sende
	 *         dann..."
	 */
	String getDescription();

}
