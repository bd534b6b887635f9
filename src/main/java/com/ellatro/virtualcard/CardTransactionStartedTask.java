/*
 * Runs on the connector's transactionStartedThread and calls the agent's no-argument
 * transactionStarted method by reflection. It posts a started message, then a finished or error
 * message. It clears transactionStartedThread before each final message, so
 * notifyTransactionStarted is not refused as busy.
 */
package com.ellatro.virtualcard;

import java.lang.reflect.InvocationTargetException;

class CardTransactionStartedTask implements Runnable {
	final CardAgentConnector connector;
	
	CardTransactionStartedTask(CardAgentConnector connector) {
		this.connector = connector;
	}
	
	@Override
	public void run() {
		connector.sendMessage("card transaction started routine started", (short) 47, null);
		// Without a loaded class and instance nothing is invoked; the error carries no exception.
		if (connector.agentClass == null || connector.agentInstance == null) {
			connector.transactionStartedThread = null;
			connector.sendMessage("card transaction started routine error", (short) 46, null);
			return;
		}
		
		try {
			// Exceptions thrown inside the agent arrive as InvocationTargetException and are
			// reported like any other reflective failure.
			connector.agentClass.getMethod("transactionStarted").invoke(connector.agentInstance);
			connector.transactionStartedThread = null;
			connector.sendMessage("card transaction started routine finished", (short) 48, null);
		} catch (IllegalAccessException e) {
			connector.transactionStartedThread = null;
			connector.sendMessage("card transaction started routine error", (short) 46, e);
		} catch (NoSuchMethodException e) {
			connector.transactionStartedThread = null;
			connector.sendMessage("card transaction started routine error", (short) 46, e);
		} catch (InvocationTargetException e) {
			connector.transactionStartedThread = null;
			connector.sendMessage("card transaction started routine error", (short) 46, e);
		} catch (IllegalArgumentException e) {
			connector.transactionStartedThread = null;
			connector.sendMessage("card transaction started routine error", (short) 46, e);
		} catch (SecurityException e) {
			connector.transactionStartedThread = null;
			connector.sendMessage("card transaction started routine error", (short) 46, e);
		}
	}
}
