/*
 * Runs on the connector's sentApduThread and calls the agent's no-argument sentApdu method by
 * reflection. Success is silent; any reflective failure, or a missing class or instance, posts an
 * error message. sentApduThread is cleared in every case, so notifySentApdu can start again.
 */
package com.ellatro.virtualcard;

import java.lang.reflect.InvocationTargetException;

class CardSentApduTask implements Runnable {
	final CardAgentConnector connector;
	
	CardSentApduTask(CardAgentConnector connector) {
		this.connector = connector;
	}
	
	@Override
	public void run() {
		// With no class or instance loaded, the call is skipped and the error is posted without an
		// exception.
		if (connector.agentClass == null || connector.agentInstance == null) {
			connector.sentApduThread = null;
			connector.sendMessage("card sent apdu routine error", (short) 49, null);
			return;
		}
		
		try {
			connector.agentClass.getMethod("sentApdu").invoke(connector.agentInstance);
			connector.sentApduThread = null;
		} catch (IllegalAccessException e) {
			connector.sentApduThread = null;
			connector.sendMessage("card sent apdu routine error", (short) 49, e);
		} catch (NoSuchMethodException e) {
			connector.sentApduThread = null;
			connector.sendMessage("card sent apdu routine error", (short) 49, e);
		} catch (InvocationTargetException e) {
			connector.sentApduThread = null;
			connector.sendMessage("card sent apdu routine error", (short) 49, e);
		} catch (IllegalArgumentException e) {
			connector.sentApduThread = null;
			connector.sendMessage("card sent apdu routine error", (short) 49, e);
		} catch (SecurityException e) {
			connector.sentApduThread = null;
			connector.sendMessage("card sent apdu routine error", (short) 49, e);
		}
	}
}
