/*
 * Runs on the connector's disconnectThread and calls the agent's no-argument disconnected method
 * by reflection. Unlike the other lifecycle tasks, it posts nothing on start or success, only an
 * error message when the class, instance or call fails. It clears disconnectThread on every
 * outcome.
 */
package com.ellatro.virtualcard;

import java.lang.reflect.InvocationTargetException;

class CardDisconnectTask implements Runnable {
	final CardAgentConnector connector;
	
	CardDisconnectTask(CardAgentConnector connector) {
		this.connector = connector;
	}
	
	@Override
	public void run() {
		// Without a loaded agent the call is skipped and reported as an error with no exception.
		if (connector.agentClass == null || connector.agentInstance == null) {
			connector.disconnectThread = null;
			connector.sendMessage("card agent disconnect error", (short) 31, null);
			return;
		}
		
		try {
			connector.agentClass.getMethod("disconnected").invoke(connector.agentInstance);
			connector.disconnectThread = null;
		} catch (IllegalAccessException e) {
			connector.disconnectThread = null;
			connector.sendMessage("card agent disconnect error", (short) 31, e);
		} catch (NoSuchMethodException e) {
			connector.disconnectThread = null;
			connector.sendMessage("card agent disconnect error", (short) 31, e);
		} catch (InvocationTargetException e) {
			connector.disconnectThread = null;
			connector.sendMessage("card agent disconnect error", (short) 31, e);
		} catch (IllegalArgumentException e) {
			connector.disconnectThread = null;
			connector.sendMessage("card agent disconnect error", (short) 31, e);
		} catch (SecurityException e) {
			connector.disconnectThread = null;
			connector.sendMessage("card agent disconnect error", (short) 31, e);
		}
	}
}
