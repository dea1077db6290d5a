/*
 * Runs a TCP server loop on one port. Each accepted connection is handed to a ProtocolEngine that
 * the TesterPeer produces for the given test step. The engine made in the constructor serves the
 * first connection. After each connection the field is set to null, so a fresh engine is produced
 * before the next accept. A new connection is accepted only after startWithSocket returns. If the
 * port cannot be bound, the process exits.
 */
package network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import testing.TesterPeer;

import ui.UIConstants;

public class ProtocolEngineThreadFactory implements Runnable {

	private final int portNumber;
	private final TesterPeer testerPeer;
	private final int testStep;
	private final int maxIdleInSeconds;
	private final OutputStream recordOS;

	/**
	 * Holds the engine for the next connection; null means a new one must be produced first.
	 */
	private ProtocolEngine protocolEngine;

	public ProtocolEngineThreadFactory(int testStep, int portNumber, TesterPeer testerPeer, int maxIdleInSeconds,
			OutputStream recordOS) throws Exception {
		this.testStep = testStep;
		this.portNumber = portNumber;
		this.testerPeer = testerPeer;
		this.maxIdleInSeconds = maxIdleInSeconds;
		this.recordOS = recordOS;

		this.protocolEngine = this.testerPeer.produceStepEngine(this.testStep);

	}

	/**
	 * Uses the defaults: port 7777, an idle limit of 1 second, and System.out as the record
	 * stream.
	 */
	public ProtocolEngineThreadFactory(int testStep, TesterPeer testerPeer) throws Exception {
		this(testStep, NetworkHelper.DEFAULT_PORT_NUMBER, testerPeer, ProtocolEngine.DEFAULT_MAX_IDLE_IN_SECONDS,
				System.out);
	}

	@Override
	public void run() {
		int testattempt = 0;

		System.out.println("Starte tester peer auf port: " + portNumber);

		// Die Server Socket richten wir _einmal_ ein, so dass wir beim
		// mehrmaligen Senden dann auch erneut neue Verbindungen
		// entgegennehmen können.
		ServerSocket srvSocket = null;
		try {
			// Bound once, so repeated test attempts can connect to the same port.
			srvSocket = new ServerSocket(portNumber);
		} catch (Exception e) {
			System.err.println(e.getLocalizedMessage());
			System.err.println("gebe auf");
			System.exit(1);
		}

		System.out.println(UIConstants.OUTPUT_LINE_DELIMITER);
		System.out.println("system gestartet: maximale Wartezeit (in Sekunden): " + maxIdleInSeconds);
		try {
			String connectionInfos = NetworkHelper.tellThisServerTCPAddress(portNumber);
			connectionInfos = connectionInfos + " | protocolEngine: " + protocolEngine.getClass().getSimpleName();
			System.out.println("Sie koennen sich verbinden zu " + connectionInfos);
			System.out.println(UIConstants.OUTPUT_LINE_DELIMITER);
			System.out.println("Ihre Aufgabe:\n" + protocolEngine.getDescription());
			System.out.println(UIConstants.OUTPUT_LINE_DELIMITER);
			System.out.flush();

			while (true) {
				Socket s = null;
				if (protocolEngine == null)
					protocolEngine = testerPeer.produceStepEngine(testStep);

				// accept creates new TCP connections
				s = srvSocket.accept();
				System.out.println("neue TCP connection akzeptiert. Das ist Testversuch Nummer " + testattempt);

				protocolEngine.startWithSocket(s, testattempt, maxIdleInSeconds);

				// Dropping the used engine makes every attempt start with its own fresh engine.
				protocolEngine = null;
				testattempt++;
				System.out.println("Sie koennen sich weiterhin verbinden zu " + connectionInfos);
			}
		} catch (IOException e) {
			System.err.println(e.getLocalizedMessage());

		} catch (Exception e) {
			System.err.println(e.getLocalizedMessage());
		}
	}
}
