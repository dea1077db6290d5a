/*
 * Test step that checks whether a peer can serve two connections at the same time. It opens a
 * second server socket and sends its port as an int over the first connection. After accepting one
 * connection there, it runs two SendAndAckIntegerThread instances as initiators, one per
 * connection. Each thread sends 10 random ints and expects each one echoed within 10 ms. After
 * both threads have been joined, it reads the peer's sum from the first connection and compares it
 * with the sum of both threads' values. It then returns the result log on the first connection.
 */
package testing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import network.NetworkHelper;
import network.ProtocolEngine;

public class PEX1Threads1 extends ProtocolEngineImpl implements ProtocolEngine {

	public PEX1Threads1(OutputStream recordOS) {
		super(recordOS);
	}

	@Override
	public void run()
	{
		try
		{

			ServerSocket secondServerSocket = NetworkHelper.getServerSocket();
			// The port is sent before accept, which blocks until the peer connects to it.
			this.daos.writeInt(secondServerSocket.getLocalPort());

			Socket secondSocket = secondServerSocket.accept();
			// The listening socket is closed after the single accept, so later connection attempts
			// to that port are refused.
			secondServerSocket.close();

			// sender1 uses this engine's own streams; reading the sum only after join keeps the
			// thread and this method from reading dais at the same time.
			SendAndAckIntegerThread sender1 = new SendAndAckIntegerThread(dais,daos,10,true,10,this);
			SendAndAckIntegerThread sender2 = new SendAndAckIntegerThread(new DataInputStream(secondSocket.getInputStream()),
					new DataOutputStream(secondSocket.getOutputStream()),10,true,10,this);

			sender1.start();
			sender2.start();

			sender1.join();
			sender2.join();

			boolean failed = false;

			if (sender1.success)
			{
				this.addToLog("sender 1 war erfolgreich");
			} else {
				this.addToLog("sender 1 war nicht erfolgreich");
				failed = true;
			}

			if (sender2.success)
			{
				this.addToLog("sender 2 war erfolgreich");
			} else {
				this.addToLog("sender 2 war nicht erfolgreich");
				failed = true;
			}

			// int addition wraps on overflow, so the peer must also add in 32-bit int. With random
			// ints, wrapping is common, e.g. 2147483647 + 1 gives -2147483648.
			int sum = sender1.getSum()+sender2.getSum();
			this.addToLog("expect this sum: "+sum);
			int readSum = dais.readInt();
			this.addToLog("got this sum: "+readSum);
			if (readSum != sum)
			{
				failed = true;
			}

			// The test fails if either thread failed or the sum differs.
			testEnded(!failed);
			daos.writeUTF(this.getResultLog());
			secondSocket.close();


		} catch (Throwable t)
		{
			// testEnded is not called on this path, so no result log is sent.
			t.printStackTrace();
		}
	}

	@Override
	public String getDescription() {
		return "1. Stellen Sie eine TCP Verbindung zu diesem Prozess her.\n"
				+ "2. Lesen Sie einen Integer-Wert über den DataStream. Das ist eine neue Portnummer\n"
				+ "3. Öffnen Sie eine weitere Verbindung auf den gleichen Rechner mit der neuen Portnummer.\n"
				+ "4. Die folgenden Schritte lassen sich sehr gut und einfach mit Threads implementieren.\n"
				+ "5. Über beiden Verbindungen lesen Sie nun insgesamt 10 Integerwerte.\n"
				+" Sie bestätigen den Erhalt des Wertes, indem Sie in direkt wieder zurück senden.\n"
				+ "Die Bestätigung wird innerhalb von 10 ms erwartet.\n"
				+ "Zwischen dem Senden der Integerwerte können willkürlich lange Pausen entstehen.\n"
				+ "6. Wenn Sie insgesamt alle 20 Integerwerte lasen, bilden Sie die Summe und senden Sie diese über die erste Verbindung zurück.\n"
				+ "7. Lesen Sie das Logfile als UTF\n";

	}

}
