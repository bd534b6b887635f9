/*
 * Delivers a remote message string to the agent's messageFromRemoteCard(String) by reflection on
 * the connector's messageThread. It posts a started message, then a finished or error message. On
 * each outcome it clears messageThread, so startMessageDelivery accepts the next message.
 */
package com.ellatro.virtualcard;

import java.lang.reflect.InvocationTargetException;

class CardMessageTask implements Runnable {
	final CardAgentConnector connector;
	String message = null;
	
	CardMessageTask(CardAgentConnector connector, String message) {
		this.connector = connector;
		this.message = message;
	}
	
	@Override
	public void run() {
		connector.sendMessage("card message delivery started", (short) 55, null);
		// A missing class or instance is reported without an exception, and the message is
		// dropped.
		if (connector.agentClass == null || connector.agentInstance == null) {
			connector.messageThread = null;
			connector.sendMessage("card message delivery error", (short) 56, null);
			return;
		}
		
		try {
			Class<?>[] params = new Class<?>[1];
			params[0] = String.class;
			
			connector.agentClass.getMethod("messageFromRemoteCard", params).invoke(connector.agentInstance, message);
			
			// On success the finished message is posted before messageThread is cleared, the
			// reverse of the error paths.
			connector.sendMessage("card message delivery finished", (short) 57, null);
			connector.messageThread = null;
		} catch (IllegalAccessException e) {
			connector.messageThread = null;
			connector.sendMessage("card message delivery error", (short) 56, e);
		} catch (NoSuchMethodException e) {
			connector.messageThread = null;
			connector.sendMessage("card message delivery error", (short) 56, e);
		} catch (InvocationTargetException e) {
			connector.messageThread = null;
			connector.sendMessage("card message delivery error", (short) 56, e);
		} catch (IllegalArgumentException e) {
			connector.messageThread = null;
			connector.sendMessage("card message delivery error", (short) 56, e);
		} catch (SecurityException e) {
			connector.messageThread = null;
			connector.sendMessage("card message delivery error", (short) 56, e);
		}
	}
}
