package sfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import network.ProtocolEngine;

import testing.ProtocolEngineImpl;

/**
 * Serves GET and PUT requests from the peer on one socket, and reads and writes files only inside
 * the process working directory.
 */
public class P31FileServer extends ProtocolEngineImpl implements ProtocolEngine,
		SFSProtocolHandler {

	private static final String LOG_SUCCESS = "server reacted successfully";

	private static final String LOG_NO_SUCCESS = "server did not react successfully";


	public P31FileServer(OutputStream recordOS) {
		super(recordOS, LOG_SUCCESS, LOG_NO_SUCCESS);
	}

	@Override
	public void run() {

		boolean problems = false;

		try
		{

			// Runs until a read fails, so the peer closing the connection ends the session through
			// the EOFException that readPDU then raises.
			while (true)
			{
				// try to read a pdu
				SFSProtocol.readPDU(dais, this);
			}

		} catch (IOException ioe)
		{
			// session terminated
			this.log.append("session terminated by other side: "+ioe);
			problems = true;
			System.err.println("fatal - session terminated: "+ioe.getLocalizedMessage());
		} finally
		{
			// make a logfile entry
			testEnded(problems,false);
		}

	}

	@Override
	public void handleGET(String fileName) throws IOException
	{
		log.append("GET received - try to send file:"+fileName+"\n");
		File file;
		try
		{
			// A name that resolves outside the working directory gets the same answer as a missing
			// file.
			file = resolveInWorkingDirectory(fileName);
		} catch (IOException ioe)
		{
			file = null;
		}
		if (file != null && file.exists())
		{
			log.append("file exists - going to send:"+fileName+"\n");
			SFSProtocol.sendPUT(fileName, file, this.daos);
			log.append("sent with PUT PDU:"+fileName+"\n");
		} else
		{
			log.append("file does not exist - going to send error pdu:"+fileName+"\n");
			SFSProtocol.sendERROR(fileName, SFSProtocol.ERROR_NO_SUCH_FILE, "cannot find file",this.daos);
		}
		testEnded(true);
	}

	@Override
	public void handlePUT(String fileName) throws IOException
	{
		// The length is read before anything that can fail, so the content bytes can still be
		// consumed when the file cannot be opened.
		long len = dais.readLong();
		FileOutputStream fos = null;
		// try to store file
		try
		{
			// Throws for names that leave the working directory, which leads to the branch below
			// that drains the content.
			File file = resolveInWorkingDirectory(fileName);
			if (file.exists())
			{
				log.append("overwrite file: "+fileName+"\n");
			}
			log.append("storing file"+fileName+"\n");
			fos = new FileOutputStream(file);
			SFSProtocol.streamBytes(len,is,fos);
			fos.close();
			log.append("done storing file"+fileName+"\n");
			SFSProtocol.sendOK(fileName,daos);
		} catch (IOException ioe)
		{
			if (fos == null)
			{
				// the content cannot be stored, but it must not be read as PDUs
				SFSProtocol.streamBytes(len,is,OutputStream.nullOutputStream());
			} else
			{
				fos.close();
			}
			log.append("problems while writing file - going to send error pdu:"+fileName+"\n");
			SFSProtocol.sendERROR(fileName, SFSProtocol.ERROR_CANNOT_WRITE_FILE, ioe.getLocalizedMessage(),this.daos);
		}
		testEnded(true);
	}


	/**
	 * Canonical paths resolve ".." and symbolic links before the check, so "a/../../b" is caught.
	 * Path.startsWith compares whole name elements, so /srv/data2 does not count as inside
	 * /srv/data. The directory itself, for example ".", is rejected too.
	 */
	private static File resolveInWorkingDirectory(String fileName) throws IOException
	{
		File base = new File(".").getCanonicalFile();
		File file = new File(base, fileName).getCanonicalFile();
		if (file.equals(base) || !file.toPath().startsWith(base.toPath()))
		{
			throw new IOException("file name outside of working directory: " + fileName);
		}
		return file;
	}

	@Override
	public void handleOK(String fileName)
	{
		log.append("OK received - nothing to do: "+fileName+"\n");
		testEnded(true);
	}

	@Override
	public void handleERROR(String fileName) throws IOException
	{
		// String concatenation runs left to right, so the code is read before the message, which
		// matches the ERROR PDU layout.
		log.append("ERROR received - nothing to do: "+fileName+" | error code: "+dais.readInt()+" | "+dais.readUTF()+"\n");
		testEnded(true);
	}

	@Override
	public String getDescription()
	{
		return "Implementieren Sie einen Client für diesen minimalen Fileserver.\n"
				+ "Es gibt folgende PDU Typen: GET-PDU (0x00), PUT-PDU (0x01), ERROR (0x02), OK (0x03)\n"
				+ "Der Header aller PDUs ist dieser:\n"
				+ "1. byte (version): Versionsnummer - aktuell Protokollversion (derzeit "+SFSProtocol.VERSION+")\n"
				+ "2. byte (command): 0x00 .. 0x03\n"
				+ "3. UTF-8-String (filename): der filename\n"
				+ "Die GET-PDU und OK-PDU haben keine weiteren Felder.\n"
				+ "In der PUT-PDU folgen:\n"
				+ "4. Long-Value (len): Laenge des Files\n"
				+ "5. In der PUT-PDU folgen len bytes (content)\n"
				+ "In der ERROR-PDU folgen:\n"
				+ "4. Int-Value (error code): Fehlercode\n"
				+ "5. UTF-8-String (error message): Eine Fehlernachricht\n"
				+ "Das Protokoll / Reaktionen des FileServer in der Version 1:\n"
				+ "Der Fileserver reagiert beim Empfang einer GET-PDU mit einer PUT oder ERROR-PDU:\n"
				+ "Ist das File vorhanden, wird es mit PUT an den rufenden Prozess gesendet.\n"
				+ "Ist das File nicht vorhanden, wird der Fehler mit einer ERROR PDU beschrieben.\n"
				+ "Der Fileserver reagiert beim Empfang einer PUT-PDU mit einer OK oder ERROR-PDU:\n"
				+ "Ein Fehlerfall durch die ERROR-PDU beschrieben; der Erfolg mit OK bestätigt.\n"
				+ "Der Fileserver reagiert nicht auf den Empfang von OK oder ERROR.\n";
	}
}
