/*
 * Command-line launcher for the tester. It reads a test step and a port, plus up to two optional
 * arguments, each of which is either an idle limit in seconds or a record file name. It then
 * starts a ProtocolEngineThreadFactory thread, which is given this TesterPeer. produceStepEngine
 * maps a step number to a new engine that writes to the shared record stream. Steps below 100 are
 * exercises; exam steps are given as "E<n>" and become 100+n.
 */
package testing;

import java.io.FileOutputStream;
import java.io.OutputStream;

import network.ProtocolEngine;
import network.ProtocolEngineThreadFactory;

import sfs.P31FileServer;

import unpublished.Exam_Teil1_Version0;
import unpublished.Exam_Teil1_Version1;
import unpublished.Exam_Teil1_Version2;
import unpublished.Exam_Teil1_Version3;
import unpublished.Exam_Teil1_Version4;

public class TesterPeer {

	private final int step;

	private final OutputStream recordOS;

	public static void main(String[] args) throws Exception {

		if (args.length < 2) {
			System.err.println("Test and port number required");
			System.exit(1);
		}

		int step = 0;
		boolean exam = false;
		// For example, "E3" sets exam mode and step 103.
		if (args[0].startsWith("E")) {
			exam = true;
			String testNumberString = args[0].substring(1);
			step = 100 + Integer.parseInt(testNumberString);
		} else {
			step = Integer.parseInt(args[0]);
		}
		int port = Integer.parseInt(args[1]);
		// Accepts the two values in either order. For example, "8080 3" gives step 8080, which is
		// over 1000, so they are swapped to step 3 and port 8080.
		if (step > 1000) {
			int x = step;
			step = port;
			port = x;
		}
		// Runs after the swap, so only non-exam steps of 100 or more are rejected here.
		if (!exam && step > 99) {
			System.err.println("Es gibt keinen Test 100 oder größer");
			System.exit(1);
		}
		OutputStream recordOS = System.out;

		// optional arguments: idle time in seconds or record file
		int maxIdleInSeconds = ProtocolEngine.DEFAULT_MAX_IDLE_IN_SECONDS;
		// A numeric third argument sets the idle limit; any other value is taken as a record file
		// name. If the third and fourth arguments are both non-numeric, the fourth file becomes
		// the record stream.
		if (args.length > 2) {
			try {
				maxIdleInSeconds = Integer.parseInt(args[2]);
			} catch (NumberFormatException nfe) {
				System.out.println("write record to " + args[2]
						+ ", instead of output stream");
				recordOS = new FileOutputStream(args[2]);
			}
		}
		if (args.length > 3) {
			try {
				maxIdleInSeconds = Integer.parseInt(args[3]);
			} catch (NumberFormatException nfe) {
				System.out.println("write record to " + args[3]
						+ ", instead of output stream");
				recordOS = new FileOutputStream(args[3]);
			}
		}

		// construct the testerPeer itself
		TesterPeer testerPeer = new TesterPeer(step, recordOS);

		System.out
				.println("System is starting... Wait a moment before you run test step "
						+ step);

		new Thread(new ProtocolEngineThreadFactory(step, port, testerPeer,
				maxIdleInSeconds, recordOS)).start();

	}

	private TesterPeer(int step, OutputStream recordOS) {
		this.step = step;
		this.recordOS = recordOS;
		// Identity comparison: only the System.out object itself counts as writing to stdout.
		if (this.recordOS == System.out) {
			System.out.println("record written to stdout");
		} else {
			System.out.println("record written to record file");
		}
	}

	/**
	 * Creates a fresh engine on each call; any step without a case throws an Exception.
	 */
	public ProtocolEngine produceStepEngine(int step) throws Exception {
		switch (step) {
			case 1 : {
				return new PE1SingleByte(recordOS);
			}
			case 2 : {
				return new PE2SendInteger42GetLogBack(recordOS);
			}
			case 3 : {
				return new PE3SendAndReadIntegerLongUTFFloat(recordOS);
			}
			case 31 : {
				return new P31FileServer(recordOS);
			}
			case 41 : {
				return new PEX1Threads1(recordOS);
			}
			case 100 : {
				return new Exam_Teil1_Version0(recordOS);
			}
			case 101 : {
				return new Exam_Teil1_Version1(recordOS);
			}
			case 102 : {
				return new Exam_Teil1_Version2(recordOS);
			}
			case 103 : {
				return new Exam_Teil1_Version3(recordOS);
			}
			case 104 : {
				return new Exam_Teil1_Version4(recordOS);
			}
			default : {
				System.err.println("step not support (yet): " + step);
				throw new Exception("step not support (yet): " + step);
			}
		}
	}
}
