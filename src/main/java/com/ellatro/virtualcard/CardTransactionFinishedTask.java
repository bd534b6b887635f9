/*
 * Runs on the connector's transactionFinishedThread and calls the agent's no-argument
 * transactionFinished method by reflection. It posts a started message, then a finished or error
 * message. It clears transactionFinishedThread before each final message, so
 * notifyTransactionFinished is not refused as busy.
 */
package com.ellatro.virtualcard;

import java.lang.reflect.InvocationTargetException;

class CardTransactionFinishedTask implements Runnable {
	final CardAgentConnector connector;
	
	CardTransactionFinishedTask(CardAgentConnector connector) {
		this.connector = connector;
	}
	
	@Override
	public void run() {
		connector.sendMessage("card transaction finished routine started", (short) 44, null);
		// Without a loaded class and instance nothing is invoked; the error carries no exception.
		if (connector.agentClass == null || connector.agentInstance == null) {
			connector.transactionFinishedThread = null;
			connector.sendMessage("card transaction finished routine error", (short) 43, null);
			return;
		}
		
		try {
			// Exceptions thrown inside the agent arrive as InvocationTargetException and are
			// reported like any other reflective failure.
			connector.agentClass.getMethod("transactionFinished").invoke(connector.agentInstance);
			connector.transactionFinishedThread = null;
			connector.sendMessage("card transaction finished routine finished", (short) 45, null);
		} catch (IllegalAccessException e) {
			connector.transactionFinishedThread = null;
			connector.sendMessage("card transaction finished routine error", (short) 43, e);
		} catch (NoSuchMethodException e) {
			connector.transactionFinishedThread = null;
			connector.sendMessage("card transaction finished routine error", (short) 43, e);
		} catch (InvocationTargetException e) {
			connector.transactionFinishedThread = null;
			connector.sendMessage("card transaction finished routine error", (short) 43, e);
		} catch (IllegalArgumentException e) {
			connector.transactionFinishedThread = null;
			connector.sendMessage("card transaction finished routine error", (short) 43, e);
		} catch (SecurityException e) {
			connector.transactionFinishedThread = null;
			connector.sendMessage("card transaction finished routine error", (short) 43, e);
		}
	}
}
