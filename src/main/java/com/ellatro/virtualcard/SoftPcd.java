package com.ellatro.virtualcard;

import java.io.IOException;

/**
 * Exchanges commands and responses between a card reader (PCD) side and a
 * local "soft" card side, through shared buffers polled every 10 ms.
 */
public final class SoftPcd {
	// card response buffer, written by the card side, read by transceiveWithCard
	private volatile byte[] responseData = null;
	/**
	 * Each ready flag hands its buffer over once; the reading side clears the flag after taking
	 * the data.
	 */
	private volatile boolean responseReady = false;
	// PCD command buffer, written by transceiveWithCard, read by the card side
	private volatile byte[] commandData = null;
	private volatile boolean commandReady = false;
	//
	private volatile boolean connected = false;
	private volatile boolean aborted = false;
	private volatile boolean lost = false;
	//
	private short timeout = 0;

	/**
	 * Creates a PCD container handle.
	 * 
	 * @param terminalTimeout
	 *            the time to wait for a card response in milliseconds, no
	 *            limit if 0 or less.
	 */
	public SoftPcd(short terminalTimeout) {
		// Being a short, the timeout is at most 32767 ms.
		this.timeout = terminalTimeout;
	}

	/**
	 * Marks the card as lost, which makes pending and further exchanges fail.
	 * 
	 * @throws IOException
	 *             if not currently "connected".
	 */
	/* package */void markCardLost() throws IOException  {
		if (!this.connected)
			throw new IOException("ALREADY_DISCONNECTED");
		//
		this.lost = true;
	}

	/**
	 * Used by the card side: publishes its response, then waits for the next
	 * command of the PCD.
	 * 
	 * @param commandToProcess
	 *            the card response; ignored if null or empty.
	 * @return the next command sent by the PCD.
	 * @throws IOException
	 *             if aborted, interrupted, disconnected or the card is lost.
	 */
	/* package */byte[] receiveCommand(byte[] commandToProcess) throws IOException {
		//
		if (this.aborted)
			throw new IOException("LOST_PCD");
		if (!this.connected)
			throw new IOException("PCD_NOT_CONNECTED");
		if (this.lost)
			throw new IOException("LOST_PCD");
		// An empty response is not published, so a waiting transceiveWithCard keeps polling until
		// timeout or a later response.
		if (commandToProcess != null && commandToProcess.length > 0) {
			// response is ready for the PCD
			this.responseData = commandToProcess;
			this.responseReady = true;
		}
		// 
		while (!this.commandReady) {
			try {
				// Polls every 10 ms. An interrupt ends the wait as a lost PCD.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IOException("LOST_PCD");
			}
			//
			if (this.aborted)
				throw new IOException("LOST_PCD");
			if (!this.connected)
				throw new IOException("PCD_NOT_CONNECTED");
			if (this.lost)
				throw new IOException("LOST_PCD");
		}
		//
		this.commandReady = false;
		//
		return this.commandData;
	}

	/**
	 * Aborts the current interaction between both the card and PCD.
	 * 
	 * @throws IOException
	 *             if not currently "connected".
	 */
	public void abort() throws IOException {
		if (!this.connected)
			throw new IOException("ALREADY_DISCONNECTED");
		//
		this.disconnect();
		// Both flags end up set, so waiting loops on either side throw. connect clears aborted
		// again.
		this.aborted = true;
	}

	/**
	 * @throws IOException
	 *             if already "connected".
	 */
	public void connect() throws IOException {
		if (this.connected)
			throw new IOException("ALREADY_CONNECTED");
		//
		this.connected = true;
		// Clearing the flags drops any command or response left over from the previous session, so
		// a new session never returns stale data.
		this.aborted = false;
		this.lost = false;
		this.responseReady = false;
		this.commandReady = false;
	}

	/**
	 * @throws IOException
	 *             if already "disconnected".
	 */
	public void disconnect() throws IOException {
		if (!this.connected)
			throw new IOException("ALREADY_DISCONNECTED");
		//
		this.connected = false;
	}

	/**
	 * @return true if this PCD container is ready to forward commands/cards responses.
	 */
	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * Places a command in the PCD container for the card, then waits for the
	 * card response.
	 * 
	 * @return the card response.
	 * @throws IOException
	 *             "PCD_TIMEOUT" if no response is received within the timeout.
	 * @throws IOException
	 *             fails if aborted, "disconnected" or the card is lost.
	 */
	public byte[] transceiveWithCard(byte[] commandToSend) throws IOException {
		//
		if (this.aborted)
			throw new IOException("INTERROGATION_ABORTED");
		if (!this.connected)
			throw new IOException("PCD_NOT_CONNECTED");
		if (this.lost)
			throw new IOException("CARD_LOST");
		//
		if (commandToSend != null && commandToSend.length > 0) {
			// command is ready for the card
			this.commandData = commandToSend;
			// A null or empty command is not placed, so the call only waits for a response the
			// card may already have published.
			this.commandReady = true;
		}
		// wait until the card response is ready
		int counter = 0;
		// counter grows by 10 per poll. With a timeout of 100, the 11th poll reaches 110 and
		// throws PCD_TIMEOUT, about 110 ms after the command was placed.
		while(!this.responseReady){
			try {
				// Unlike receiveCommand, an interrupt here is ignored and waiting continues.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			//
			counter += 10;
			//
			if ((timeout > 0) && (counter > this.timeout))
				throw new IOException("PCD_TIMEOUT");
			//
			if (this.aborted)
				throw new IOException("INTERROGATION_ABORTED");
			if (!this.connected)
				throw new IOException("PCD_NOT_CONNECTED");
			if (this.lost)
				throw new IOException("CARD_LOST");
		}
		//
		this.responseReady = false;
		//
		return this.responseData;
	}
}
