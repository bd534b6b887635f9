package com.ellatro.virtualcard;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * The agent's remote channel: an SSL connection to the ip and ssl_port that Auth gives.
 * It sends the auth first, then each request as a length and its bytes, and reads the answer
 * the same way.
 */
final class CardTransceiver {
	private final CardAgentConnector connector;
	private SocketPcd pcd = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	CardTransceiver(CardAgentConnector connector) {
		this.connector = connector;
	}

	synchronized void start() throws IOException {
		if (pcd != null)
			throw new IOException("ALREADY_CONNECTED");
		AuthResult config = connector.getStoreConfig();
		if (config == null || config.getIp() == null || config.getAuth() == null)
			throw new IOException("SOCKET_ERR");
		SocketPcd connection = new SocketPcd();
		connection.socket = SSLSocketFactory.getDefault().createSocket(config.getIp(), config.getSslPort());
		pcd = connection;
		in = new DataInputStream(connection.socket.getInputStream());
		out = new DataOutputStream(connection.socket.getOutputStream());
		try {
			out.writeUTF(config.getAuth());
			out.flush();
		} catch (IOException e) {
			drop();
			throw e;
		}
	}

	synchronized void transceive(TransceiveData data) throws IOException {
		if (pcd == null)
			throw new IOException("PCD_NOT_CONNECTED");
		try {
			byte[] request = data.getRequest() == null ? new byte[0] : data.getRequest();
			out.writeInt(request.length);
			out.write(request);
			out.flush();
			byte[] response = new byte[in.readInt()];
			in.readFully(response);
			data.setResponse(response);
		} catch (IOException e) {
			drop();
			connector.notifyDisconnected();
			throw e;
		}
	}

	synchronized void stop() throws IOException {
		if (pcd == null)
			throw new IOException("PCD_NOT_CONNECTED");
		drop();
	}

	private void drop() {
		try {
			pcd.close();
		} catch (IOException e) {
		}
		pcd = null;
	}
}
