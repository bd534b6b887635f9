/*
 * Runs on its own thread, started by the connector's activateCard, and calls the loaded agent's
 * no-argument activated method by reflection. It posts a started message, then a finished or error
 * message through the connector's sendMessage. Before each final message it clears the connector's
 * activateThread, so a later activateCard call is not refused as busy.
 */
package com.ellatro.virtualcard;

import java.lang.reflect.InvocationTargetException;

class CardActivateTask implements Runnable {
	final CardAgentConnector connector;
	
	CardActivateTask(CardAgentConnector connector) {
		this.connector = connector;
	}
	
	@Override
	public void run() {
		connector.sendMessage("card activate started", (short) 35, null);
		// With no class or no instance there is nothing to invoke, so the task reports an error
		// with no exception attached.
		if (connector.agentClass == null || connector.agentInstance == null) {
			connector.activateThread = null;
			connector.sendMessage("card activate error", (short) 34, null);
			return;
		}
		
		try {
			connector.agentClass.getMethod("activated").invoke(connector.agentInstance);
			
			connector.activateThread = null;
			connector.sendMessage("card activate finished", (short) 36, null);
		} catch (IllegalAccessException e) {
			connector.activateThread = null;
			connector.sendMessage("card activate error", (short) 34, e);
		} catch (NoSuchMethodException e) {
			connector.activateThread = null;
			connector.sendMessage("card activate error", (short) 34, e);
		} catch (InvocationTargetException e) {
			connector.activateThread = null;
			connector.sendMessage("card activate error", (short) 34, e);
		} catch (IllegalArgumentException e) {
			connector.activateThread = null;
			connector.sendMessage("card activate error", (short) 34, e);
		} catch (SecurityException e) {
			connector.activateThread = null;
			connector.sendMessage("card activate error", (short) 34, e);
		}
	}
}
