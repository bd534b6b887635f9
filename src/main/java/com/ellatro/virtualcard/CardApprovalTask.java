/*
 * Runs on the connector's approvalThread and passes the approval decision and its data to the
 * agent's messageApproval(boolean, ApprovalData) by reflection. It posts a started message, then a
 * finished or error message, through the connector's queue. It also nulls approvalThread so that
 * requestApproval accepts the next request.
 */
package com.ellatro.virtualcard;

import java.lang.reflect.InvocationTargetException;

class CardApprovalTask implements Runnable {
	final CardAgentConnector connector;
	boolean approved = false;
	ApprovalData approvalData = null;
	
	CardApprovalTask(CardAgentConnector connector, 
			boolean approved, ApprovalData approvalData) {
		this.connector = connector;
		this.approved = approved;
		this.approvalData = approvalData;
	}
	
	@Override
	public void run() {
		connector.sendMessage("card message approval started", (short) 41, null);
		// Without a loaded class and instance there is nothing to call, so only an error message
		// without an exception is posted.
		if (connector.agentClass == null || connector.agentInstance == null) {
			connector.approvalThread = null;
			connector.sendMessage("card message approval error", (short) 40, null);
			return;
		}
		
		try {
			
			Class<?>[] params = new Class<?>[2];
			params[0] = boolean.class;
			params[1] = ApprovalData.class;
			
			// The boolean is boxed for invoke and unboxed to match the primitive boolean
			// parameter.
			connector.agentClass.getMethod("messageApproval", params).invoke(connector.agentInstance, approved, approvalData);
			// On success the finished message is posted before approvalThread is cleared; on the
			// error paths the order is reversed.
			connector.sendMessage("card message approval finished", (short) 42, null);
			connector.approvalThread = null;
		} catch (IllegalAccessException e) {
			connector.approvalThread = null;
			connector.sendMessage("card message approval error", (short) 40, e);
		} catch (NoSuchMethodException e) {
			connector.approvalThread = null;
			connector.sendMessage("card message approval error", (short) 40, e);
		} catch (InvocationTargetException e) {
			connector.approvalThread = null;
			connector.sendMessage("card message approval error", (short) 40, e);
		} catch (IllegalArgumentException e) {
			connector.approvalThread = null;
			connector.sendMessage("card message approval error", (short) 40, e);
		} catch (SecurityException e) {
			connector.approvalThread = null;
			connector.sendMessage("card message approval error", (short) 40, e);
		}
	}
}
