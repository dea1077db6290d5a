/*
 * Base class for the test engines. startWithSocket wraps the socket into raw and data streams,
 * stores the test number and idle limit, and writes an identifying header into the in-memory log.
 * It then creates a Timer and starts a thread that runs the subclass's run. Subclasses use
 * is/os/dais/daos, append lines with addToLog, and call testEnded. The first getResultLog call
 * freezes the log by appending a summary, so later log lines never reach the returned text.
 * ringring ends the test as a failure and closes the socket, but only if testEnded has not been
 * called.
 */
package testing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

import network.ProtocolEngine;

import ui.UIConstants;

public abstract class ProtocolEngineImpl implements ProtocolEngine,
		Runnable {

	protected InputStream is;

	protected OutputStream os;

	protected DataInputStream dais;

	protected DataOutputStream daos;

	protected Socket socket;

	private InetAddress inetAddress;

	private int testnumber;

	private boolean success = false;

	protected StringBuilder log = new StringBuilder();

	private int maxIdleInSeconds;

	/**
	 * Written only by writeRecordEntry.
	 */
	private PrintStream recordLog;

	// set as soon as the test has been ended
	private boolean testEnded = false;

	/**
	 * Sends record entries to standard output.
	 */
	public ProtocolEngineImpl() {
		this(System.out);
	}

	public ProtocolEngineImpl(OutputStream protocolLog) {
		this.recordLog = new PrintStream(protocolLog);
	}

	/**
	 * Field initializers run before a constructor body, so these assignments replace the default
	 * summary strings.
	 */
	public ProtocolEngineImpl(OutputStream protocolLog,
			String logSuccessString, String logNoSuccessString) {
		this.recordLog = new PrintStream(protocolLog);
		summaryStringSuccess = logSuccessString;
		summaryStringNoSuccess = logNoSuccessString;
	}

	protected int getTestnumber() {
		return testnumber;
	}

	protected void testEnded(boolean success) {
		testEnded(success, false);
	}

	/**
	 * Sets the outcome, then prints the result, which freezes the cached result log. With sendLog
	 * it also sends that log, waits 10 ms and closes the socket. Any failure there, including
	 * streams that were never set, is caught and reported on stderr.
	 */
	protected void testEnded(boolean success, boolean sendLog) {
		this.success = success;
		testEnded = true;
		printResultLog();
		if (sendLog) {
			try {
				daos.writeUTF(getResultLog());
				Thread.sleep(10);
				socket.close();
			} catch (Exception e) {
				System.err.println("wow: cannot return result log: "
						+ getResultLog());
			}
		}
	}

	@Override
	public void startWithSocket(Socket socket, int testnumber,
								int maxIdleInSeconds) throws IOException {
		// The streams and fields must be set before getYourAreString reads them and before the
		// thread starts, because run uses them immediately.
		this.socket = socket;
		is = socket.getInputStream();
		os = socket.getOutputStream();
		dais = new DataInputStream(is);
		daos = new DataOutputStream(os);

		this.testnumber = testnumber;
		this.maxIdleInSeconds = maxIdleInSeconds;
		this.inetAddress = socket.getInetAddress();

		addToLog(UIConstants.OUTPUT_LINE_DELIMITER);
		addToLog(getYourAreString());

		System.out.println(log);

		// make the ringetone
		new Timer(this, this.maxIdleInSeconds);

		// create the thread out of this
		(new Thread(this)).start();
	}

	@Override
	public void startWithSocket(Socket socket, int testnumber)
			throws IOException {
		startWithSocket(socket, testnumber, DEFAULT_MAX_IDLE_IN_SECONDS);
	}

	@Override
	public void addToLog(String logMessage) {
		log.append(logMessage);
		log.append("\n");
	}

	private String yourAre = null;

	/**
	 * Built once and cached. "you are on host" uses the peer's host name; socket.getPort() is the
	 * peer's port, and getLocalPort() is this side's port.
	 */
	private String getYourAreString() {
		if (yourAre == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("test #");
			sb.append(testnumber);
			sb.append(" | you are on host ");
			sb.append(inetAddress.getHostName());
			sb.append(", local port ");
			sb.append(socket.getPort());
			sb.append(" initially connected to ");
			sb.append(socket.getLocalPort());
			sb.append(" | protocolEngine: " + this.getClass().getSimpleName());
			yourAre = sb.toString();
		}
		return yourAre;
	}

	private String summaryStringSuccess = "success - you passed the test.";

	private String summaryStringNoSuccess = "no success - you have not yet passed the test";

	String resultString = null;

	/**
	 * The first call picks the summary from the current success flag, appends it and the
	 * delimiter, and caches the text. For example, if it is called before testEnded(true), the
	 * no-success summary stays for good, even if success changes later.
	 */
	protected String getResultLog() {
		if (resultString == null) {
			String summaryString = null;
			if (success) {
				summaryString = summaryStringSuccess;
			} else {
				summaryString = summaryStringNoSuccess;
			}
			addToLog(summaryString);
			addToLog(UIConstants.OUTPUT_LINE_DELIMITER);
			resultString = "results and complete log:\n" + log.toString();
		}
		return resultString;
	}

	/**
	 * Success goes to stdout and failure to stderr; either way the result log is frozen here.
	 */
	private void printResultLog() {
		String result = getResultLog();
		if (success) {
			System.out.println(result);
		} else {
			System.err.println(result);
		}
	}

	/**
	 * Flushing after every entry keeps the record current even if the process stops abruptly.
	 */
	protected void writeRecordEntry(String entry) {
		recordLog.println("record log: " + entry);
		recordLog.flush();
	}

	/**
	 * Does nothing once the test has ended. Otherwise it logs the idle timeout and ends the test
	 * as failed with sendLog, which sends the log and closes the socket.
	 */
	protected void ringring() {
		if (testEnded == false) {
			addToLog("CONNECTION WAS IDLE AT LEAST " + maxIdleInSeconds
					+ " SECOND(S)");
			addToLog("test attempt " + testnumber + " terminated");
			try {
				addToLog("close connection");
				testEnded(false, true);
			} catch (Exception e) {
			}
		}
	}

}
