/*
 * Runs one test session on an accepted socket. It reads up to two binary PDUs with a
 * DataInputStream, checks each field and builds a log of what it read. At the end it writes one
 * report string back to the client and closes the socket. The read loop in run and the check
 * methods share the instance fields logs, errorMessage and numberPDUs, which produceReplyString
 * then reads. A Timer thread started by run sends an unfinished report if the session runs out of
 * time. A static set shared by all handlers remembers which Matrikelnummer values have already
 * passed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

class ConnectionHandler extends Thread {

	public static final String PROTOCOL_NAME = "TestProtocol1.0";

	public static final byte PDU_TYPE_HELLO = 1;
	public static final byte PDU_TYPE_FINAL = 2;

	/*
	 * Wie viel Zeitunterscheid ist Ok (Millisekunden)
	 */
	private static final long MAX_UNSUSPICIOUS_TIME_DELAY = 10000;

	private final Socket s;
	/**
	 * Covers the whole session and not each PDU, because the Timer is started once before the read
	 * loop and is never restarted.
	 */
	private static final long MAX_IDLE_MILLIS = 500;
	private final String realRemoteIPAddress;

	ConnectionHandler(Socket s) {
		this.s = s;
		// Taken from the socket's peer at construction, unlike remoteIPAddress, which holds
		// whatever address string the client sends.
		realRemoteIPAddress = s.getInetAddress().toString();
	}

	/**
	 * Runs on the Timer thread. Closing the socket in sendResults makes the read blocked in run
	 * fail with an IOException, whose message run then records.
	 */
	private void ringring() {
		// idle time is over: report what has been read so far
		try {
			sendResults(false);
		} catch (IOException e) {
			System.err.println(s + "error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Writes the report as a single writeUTF string, so the client reads it with one readUTF call.
	 * The socket is closed right after.
	 */
	private void sendResults(boolean finished) throws IOException {
		String replyString = produceReplyString(finished);
		System.err.println(s + ": " + replyString);
		DataOutputStream daos = new DataOutputStream(s.getOutputStream());
		daos.writeUTF(replyString);
		s.close();
	}

	/**
	 * Report order is: PDU count, then the finished or not-finished line, then the log, then any
	 * exception text.
	 */
	private String produceReplyString(boolean finished) {
		StringBuffer sb = new StringBuffer();
		sb.append("Ergebnisse:\n");

		sb.append("Anzahl erfolgreich gelesener PDUs: " + numberPDUs + "\n");

		if (!finished)
			sb.append("Sie sind noch nicht fertig.\n");
		else
			sb.append(
					"Glueckwunsch - Sie haben den Test bestanden und sind "
							+ "fertig. Laden Sie Ihren Code in Moodle hoch. Dann sind Sie fertig. Ich wuensche einen schoenen Tag.\n");

		if (logs != null) {
			sb.append("Log:\n" + logs);
			sb.append("\n");
		}

		if (errorMessage != null) {
			sb.append("exceptions:\n" + errorMessage);
			sb.append("\n");
		}

		return sb.toString();
	}

	String protocolNameString = null;
	private byte pduType;
	private long remoteTime;
	private String logs = "";
	private String remoteIPAddress;
	private String matrikelNummer;
	private int numberPDUs = 0;
	private String studiName;
	/**
	 * Static, so it is shared by every handler thread. The synchronized wrapper is there because
	 * handlers may finish at the same time.
	 */
	private static Set<String> successMatrikelnummer = Collections.synchronizedSet(new HashSet<String>());
	private float floatValue;
	private short shortValue;
	String errorMessage = "";

	@Override
	public void run() {

		numberPDUs = 0;

		try {
			InputStream is = s.getInputStream();
			DataInputStream dais = new DataInputStream(is);

			// Started before the first read, so the 500 ms limit also counts time spent waiting
			// for the client to send anything.
			Timer t = new Timer();
			t.start();

			try {
				// Every PDU starts again with the protocol name, so the name is read on each pass,
				// not once per connection.
				while (numberPDUs < 2) {

					logs += "Versuche PDU #" + numberPDUs + " zu lesen\n";

					/*
					 * Read protocol identification string. No PDUs allowed
					 * until client sends the protocol identification string.
					 */
					protocolNameString = dais.readUTF();

					// we currently support only a single protocol. Therefore,
					// compare
					if (!protocolNameString.equalsIgnoreCase(PROTOCOL_NAME)) {
						throw new IOException("unbekanntes Protokoll: "
								+ protocolNameString);
					}
					logs += "Protokollnamen korrekt gelesen\n";

					/*
					 * read at least PDU TYPE; if the protocol allows add'l info
					 */
					pduType = dais.readByte();
					// Rejects any type byte other than 1 and 2 before it is logged or dispatched.
					if (pduType != PDU_TYPE_HELLO && pduType != PDU_TYPE_FINAL) {
						throw new IOException("unbekannter PDU Typ: "
								+ pduType);
					}
					logs += "PDU Type erfolgreich gelesen: " + pduType + "\n";

					/*
					 * Restliche PDU inhalte
					 */
					switch (pduType) {
					case PDU_TYPE_HELLO:
						// HELLO is accepted only as the first PDU, when numberPDUs is 0.
						if (numberPDUs != 0)
							throw new IOException(
									"Sie senden die PDUs in der falschen Reihenfolge");

						handlePduHello(dais);

						break;
					case PDU_TYPE_FINAL:
						// FINAL is accepted only as the second PDU. Sending FINAL first fails here
						// because the count is 0, not 1.
						if (numberPDUs != 1) {
							throw new IOException(
									"Sie senden die PDUs in der falschen Reihenfolge");
						}

						handlePduFinal(dais);

						break;
					default:
						throw new IOException("unbekannter PDU Type: "
								+ pduType);
					}

					// Incremented only after the handler returns without an exception, so a PDU
					// that fails is not counted.
					numberPDUs++;
					logs += "PDU erfolgreich gelesen\n";
				}

			} catch (IOException e) {
				// The first IOException leaves the loop. A non-empty errorMessage makes finished
				// false.
				errorMessage += e.getLocalizedMessage();

			}
			// Interrupting the Timer's sleep makes it skip ringring, so a completed session gets
			// only the report sent below.
			t.interrupt();
			boolean finished = (errorMessage == null || errorMessage.length() == 0)
					&& numberPDUs == 2;
			if (finished) {
				// matrikelNummer was set by the FINAL PDU. A repeat success only adds a note to
				// the log and is still written to the success log.
				if (successMatrikelnummer.contains(matrikelNummer)) {
					logs += "\nEs ist nicht nötig, die PDUs noch einmal zu senden. Sie sind fertig. Wirklich :)\n";
				} else
					successMatrikelnummer.add(matrikelNummer);

				writeSuccessLog();
			}

			// send results back to client
			sendResults(finished);

		} catch (IOException e) {
			// can't do anything about an IO exception
			System.err.println(s + " error: " + e.getLocalizedMessage());

		}
	}

	/**
	 * Prints one pipe-separated line to stdout: the name, the Matrikelnummer, the address the
	 * client claims, the current time and the real peer address.
	 */
	private void writeSuccessLog() {
		StringBuffer sb = new StringBuffer();
		sb.append("Success: ");
		sb.append(studiName);
		sb.append(" | ");
		sb.append(matrikelNummer);
		sb.append(" | ");
		sb.append(remoteIPAddress);
		sb.append(" | ");
		sb.append(new Date(System.currentTimeMillis()));
		sb.append(" | ");
		sb.append(realRemoteIPAddress);

		System.out.println(sb.toString());
	}

	/**
	 * HELLO body is a long timestamp in milliseconds followed by a UTF address string. A clock
	 * difference is only logged and never rejected; for example, 15000 ms apart logs "15 seconds".
	 */
	private void handlePduHello(DataInputStream dais) throws IOException {
		// read "remote time" (Java length long)
		remoteTime = dais.readLong();

		logs += "long value (Zeit) erfolgreich gelesen" + "\n";

		long difference = Math.abs(remoteTime - System.currentTimeMillis());

		if (difference > MAX_UNSUSPICIOUS_TIME_DELAY) {
			logs += "die beiden Rechnerzeiten differieren erstaunlich"
					+ " stark (" + (difference / 1000) + " seconds)" + "\n";
		}

		// read ip address string
		remoteIPAddress = dais.readUTF();
		checkIPAddressFormat(remoteIPAddress);
	}

	private void checkIPAddressFormat(String remoteIPAddress) throws IOException {
		logs += "String erfolgreich gelesen, der die IP Adresse enthalten sollte: "
				+ remoteIPAddress + "\n";

		// count dots
		int dotNumber = 0;
		int index = 0;
		do {
			index = remoteIPAddress.indexOf('.', index);
			if (index > -1) {
				dotNumber++;
				// Moves past the dot just found so the next indexOf call finds the following one.
				// The loop ends when indexOf returns -1.
				index++;
			}
		} while (index > -1);

		if (dotNumber != 3) {
			throw new IOException("Das ist keine IPv4 Adresse: "
					+ this.remoteIPAddress);
		}
	}

	/**
	 * FINAL body order is: UTF address, float, short, UTF name, UTF Matrikelnummer. Each field is
	 * checked before the next one is read.
	 */
	private void handlePduFinal(DataInputStream dais) throws IOException {
		remoteIPAddress = dais.readUTF();
		checkIPAddressFormat(remoteIPAddress);

		// we expect now PI
		floatValue = dais.readFloat();
		checkFloat(floatValue);

		shortValue = dais.readShort();
		checkShort(shortValue);

		studiName = dais.readUTF();
		checkStudiName(studiName);

		matrikelNummer = dais.readUTF();
		checkMatrikelnummer(matrikelNummer);
	}

	private void checkStudiName(String studiName) throws IOException {
		logs += "String erfolgreich gelesen, der Ihren Namen enthalten sollte: "
				+ studiName + "\n";

		if (studiName.length() < 2) {
			throw new IOException("Zu kurzer Name; Laenge: "
					+ studiName.length());
		}
	}

	private void checkFloat(float value) throws IOException {

		// Exact comparison of the float that was read, so the client must send the float value
		// 3.1415f.
		if (value != 3.1415f) {
			logs += "Senden Sie bitte anstelle von " + value
					+ " den Wert 3.1415";
			throw new IOException("Senden Sie bitte anstelle von " + value
					+ " den Wert 3.1415");
		}

		logs += "Float erfolgreich gelesen " + floatValue + "\n";

	}

	private void checkShort(short value) throws IOException {

		if (value != 42) {
			logs += "Senden Sie bitte anstelle von " + value + " den Wert 42";
			throw new IOException("Senden Sie bitte anstelle von " + value
					+ " den Wert 42");
		}

		logs += "Short erfolgreich gelesen " + shortValue + "\n";

	}

	private void checkMatrikelnummer(String matrikelNummer) throws IOException {
		logs += "String erfolgreich gelesen, der die Matrikelnummer enthalten sollte: "
				+ matrikelNummer + "\n";

		// Must be exactly 6 characters long and parse with Integer.parseInt. For example, "543210"
		// passes and "12345a" fails the parse.
		if (matrikelNummer.length() != 6)
			throw new IOException("Matrikelnummer hat eine Länge von 6 Zeichen");

		try {
			Integer.parseInt(matrikelNummer);
		} catch (NumberFormatException e) {
			throw new IOException(
					"Matrikelnummer ist eine sechsstellige Zahl wie 543210");
		}
	}

	/**
	 * Inner class, so ringring acts on the enclosing handler's socket and fields.
	 */
	private class Timer extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(MAX_IDLE_MILLIS);
				ringring();
			} catch (InterruptedException e) {
				// ignore exceptions
			}
		}
	}
}
