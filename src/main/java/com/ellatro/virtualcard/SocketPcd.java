package com.ellatro.virtualcard;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Holds the server socket and the socket of a PCD connection.
 */
public final class SocketPcd {
	ServerSocket serverSocket;
	Socket socket;

	/**
	 * Closes the sockets.
	 * 
	 * @throws IOException
	 *             if neither socket is set.
	 */
	public void close() throws IOException {
		// nothing to close
		if ((serverSocket == null) && (socket == null)) {
			// Throws only when neither socket was ever set. The fields are not cleared after
			// closing, so later calls try to close again.
			throw new IOException();
		}
		// no throw in case has already been close...
		try { if(null!=serverSocket) serverSocket.close(); } catch (IOException e) {}
		// Close errors are ignored, so a failure on the server socket does not stop the client
		// socket from being closed.
		try { if (null!=socket) socket.close(); } catch (IOException e) {}
	}
}
