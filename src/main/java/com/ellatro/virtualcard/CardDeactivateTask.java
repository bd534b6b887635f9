/*
 * Runs on the connector's deactivateThread and calls the agent's no-argument deactivated method by
 * reflection. It posts a started message, then a finished or error message. It clears
 * deactivateThread before each final message, so the next deactivateCard call is not refused as
 * busy.
 */
package com.ellatro.virtualcard;

import java.lang.reflect.InvocationTargetException;

class CardDeactivateTask implements Runnable {
	final CardAgentConnector connector;
	
	CardDeactivateTask(CardAgentConnector connector) {
		this.connector = connector;
	}
	
	@Override
	public void run() {
		connector.sendMessage("card deactivate started", (short) 38, null);
		// A missing class or instance yields an error message with no exception attached.
		if (connector.agentClass == null || connector.agentInstance == null) {
			connector.deactivateThread = null;
			connector.sendMessage("card deactivate error", (short) 37, null);
			return;
		}
		
		try {
			connector.agentClass.getMethod("deactivated").invoke(connector.agentInstance);
			connector.deactivateThread = null;
			connector.sendMessage("card deactivate finished", (short) 39, null);
		} catch (IllegalAccessException e) {
			connector.deactivateThread = null;
			connector.sendMessage("card deactivate error", (short) 37, e);
		} catch (NoSuchMethodException e) {
			connector.deactivateThread = null;
			connector.sendMessage("card deactivate error", (short) 37, e);
		} catch (InvocationTargetException e) {
			connector.deactivateThread = null;
			connector.sendMessage("card deactivate error", (short) 37, e);
		} catch (IllegalArgumentException e) {
			connector.deactivateThread = null;
			connector.sendMessage("card deactivate error", (short) 37, e);
		} catch (SecurityException e) {
			connector.deactivateThread = null;
			connector.sendMessage("card deactivate error", (short) 37, e);
		}
	}
}
