package com.ellatro.virtualcard;

/**
 * One exchange on the agent's remote channel: the data sent and the answer received.
 */
public final class TransceiveData {
	private byte[] request = null;
	private byte[] response = null;

	public TransceiveData(byte[] request) {
		this.request = request;
	}

	public byte[] getRequest() {
		return request;
	}

	public byte[] getResponse() {
		return response;
	}

	void setResponse(byte[] response) {
		this.response = response;
	}
}
