/*
 * Exchanges numberInt ints over one stream pair and checks the echoes. As initiator it generates
 * random values first, then for each one waits a random 0–99 ms, writes it and reads the echo. It
 * stops at the first wrong or late echo and sets success to false. Otherwise it reads each int,
 * stores it and writes it back. getSum adds up the stored values after the thread has been joined.
 */
package testing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class SendAndAckIntegerThread extends Thread {

	private final int numberInt;

	private final boolean initiator;

	private final DataOutputStream daos;

	private final DataInputStream dais;

	private final int maxDelay;

	private final ProtocolEngineImpl protocolEngine;

	/**
	 * In initiator mode every slot is filled before any exchange, so getSum includes values that
	 * were never sent if the thread stops early. Otherwise, slots that were never read stay 0.
	 */
	private int[] values;

	/**
	 * If initiator == true, this engine will write values and read
	 * acknowledges.
	 *
	 * Otherwise, this engine will read values and write acknowledges.
	 * @param protocolEngine
	 *
	 * @throws IOException
	 */
	public SendAndAckIntegerThread(DataInputStream dais,
			DataOutputStream daos, int numberInt, boolean initiator,
			int maxDelay, ProtocolEngineImpl protocolEngine) throws IOException {
		this.dais = dais;
		this.daos = daos;
		this.numberInt = numberInt;
		this.initiator = initiator;
		values = new int[numberInt];
		this.maxDelay = maxDelay;
		this.protocolEngine = protocolEngine;
	}

	/**
	 * Public so that the caller can read it after join.
	 */
	public boolean success = true;

	public int getSum() {
		int sum = 0;
		// Sum in 32-bit int arithmetic, wrapping on overflow.
		for (int i : values) {
			sum += i;
		}
		return sum;
	}

	@Override
	public void run() {

		// Seeded with the current millisecond, so two threads started in the same millisecond
		// produce the same values.
		Random random = new Random(System.currentTimeMillis());
		if (initiator) {

			for (int i = 0; i < values.length; i++) {
				values[i] = random.nextInt();
			}
			protocolEngine.addToLog("created random numbers");
		}

		for (int i = 0; i < values.length; i++) {
			try {
				if (initiator) {
					try {
						Thread.sleep(random.nextInt(100));
					} catch (InterruptedException e) {
					}
					daos.writeInt(values[i]);
					// The delay is measured from after writeInt returns until readInt returns.
					// With maxDelay 10, a 10 ms round trip passes and 11 ms fails.
					long now = System.currentTimeMillis();
					int readInt = dais.readInt();
					if (readInt != values[i]
							|| (System.currentTimeMillis() - now) > maxDelay) {
						protocolEngine.addToLog("ack came to late or with wrong number: "
								+ readInt + " ? " + values[i]);
						success = false;
						return;
					}
				} else {
					int readInt = dais.readInt();
					values[i] = readInt;
					daos.writeInt(readInt);
				}
			} catch (IOException e) {
				// A read or write failure ends this thread with an unchecked exception.
				throw new RuntimeException(e);
			}
		}

	}
}
