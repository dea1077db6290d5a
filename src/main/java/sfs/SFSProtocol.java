/*
 * Encodes and decodes a small file-transfer protocol over DataInput/DataOutput streams. Each PDU
 * starts with a header written by sendHeader: a version byte, a command byte and the file name in
 * modified UTF-8 (a 2-byte length, then the bytes). readPDU reads these same three fields and
 * passes the file name to the handler method matching the command. readPDU does not read anything
 * after the header, so a PUT body (8-byte length and content) or an ERROR body (4-byte code and
 * UTF message) stays on the stream for the handler to read.
 */
package sfs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SFSProtocol {

	public static final byte PDU_GET = 0;

	public static final byte PDU_PUT = 1;

	public static final byte PDU_ERROR = 2;

	public static final byte PDU_OK = 3;

	public static final byte ERROR_NO_SUCH_FILE = 0;

	public static final byte ERROR_CANNOT_WRITE_FILE = 1;

	public static final byte VERSION = 1;


	/**
	 * Try to read a SFS PDU from the stream. Use handler to forward
	 * command-specific message.
	 *
	 * @param dais
	 * @param sfsHandler
	 * @throws IOException
	 */
	public static void readPDU(DataInputStream dais, SFSProtocolHandler sfsHandler) throws IOException
	{
		// read header of SFSProtocolDataUnit
		byte version = dais.readByte();
		// A mismatching version is only reported on stderr; the command and file name are still
		// read and dispatched.
		if (version != SFSProtocol.VERSION)
		{
			System.err.println("cannot handle protocol version " + version);
		}
		byte cmd = dais.readByte();
		String fileName = dais.readUTF();

		// try to process the SFS PDU
		switch (cmd)
		{
			case PDU_GET :
			{
				sfsHandler.handleGET(fileName);
				// the protocol engine must give feedback through the feedback
				// interface

				break;
			}
			case PDU_PUT :
			{
				sfsHandler.handlePUT(fileName);

				break;
			}
			case PDU_ERROR :
			{
				sfsHandler.handleERROR(fileName);
				break;
			}
			case PDU_OK :
			{
				sfsHandler.handleOK(fileName);
				break;
			}
			// The header has already been consumed here, so an unknown command leaves any body
			// bytes unread on the stream.
			default :
			{
				System.err.println("unknown command: " + cmd);
			}
		}

	}

	/**
	 * Writes the header, then the file length as an 8-byte long taken before the file is opened,
	 * then exactly that many bytes; the try-with-resources closes the file even if streaming
	 * fails.
	 */
	public static void sendPUT(String filename, File file, DataOutputStream daos)
			throws IOException
	{

		SFSProtocol.sendHeader(PDU_PUT,filename,daos);
		long len = file.length();
		daos.writeLong(len);
		try (FileInputStream fis = new FileInputStream(file))
		{
			streamBytes(len,fis,daos);
		}

	}

	public static void sendGET(String filename, DataOutputStream daos)
			throws IOException
	{

		SFSProtocol.sendHeader(PDU_GET,filename,daos);

	}

	public static void sendOK(String filename, DataOutputStream daos)
			throws IOException
	{

		SFSProtocol.sendHeader(PDU_OK,filename,daos);

	}

	public static void sendERROR(String fileName, byte errorCode, String errorMessage,  DataOutputStream daos) throws IOException
	{

		SFSProtocol.sendHeader(PDU_ERROR,fileName,daos);
		// writeInt widens the byte code to 4 bytes, so a reader must use readInt and then readUTF,
		// not readByte.
		daos.writeInt(errorCode);
		daos.writeUTF(errorMessage);

	}



	public static void sendHeader(byte cmd, String fileName,DataOutputStream daos)
			throws IOException
	{
		daos.writeByte(SFSProtocol.VERSION);
		daos.writeByte(cmd);
		daos.writeUTF(fileName);
	}

	/**
	 * Copies exactly len bytes one at a time. If the input ends early it throws, e.g. len 3 with
	 * only 2 bytes available gives "stream ended after 2 of 3 bytes"; len 0 or less copies
	 * nothing.
	 */
	public static void streamBytes(long len, InputStream is, OutputStream os) throws IOException
	{
		for (long l = 0; l<len; l++)
		{
			int b = is.read();
			if (b < 0)
			{
				throw new EOFException("stream ended after " + l + " of " + len + " bytes");
			}
			os.write(b);
		}
	}
}
