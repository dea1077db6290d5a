/*
 * Receives from SFSProtocol.readPDU the file name of each decoded PDU, with one method per
 * command; these methods get no stream.
 */
package sfs;

import java.io.IOException;

public interface SFSProtocolHandler {

	public void handleGET(String fileName) throws IOException;

	public void handlePUT(String fileName) throws IOException;

	public void handleERROR(String fileName) throws IOException;

	public void handleOK(String fileName) throws IOException;


}
