/*
 * Creates or resumes the agent on a thread started by the connector's constructor. When no
 * serialized instance is stored under the agent class's name, it calls the class's static
 * install(CardAgentConnector), runs initAgent with the creation data and saves the instance to
 * preferences. It then calls the instance's create method and registers the card with
 * PendingMessages. Progress and errors are posted as connector messages.
 */
package com.ellatro.virtualcard;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

class CardCreateTask implements Runnable {
	final CardAgentConnector connector;
	JSONObject creationData = null;
	
	CardCreateTask(CardAgentConnector connector, JSONObject data) {
		this.connector = connector;
		this.creationData = data;
	}
	
	@Override
	public void run() {
		connector.sendMessage("card creation started", (short) 30, null);
		// The task starts from inside the connector's constructor, so it polls every 10 ms until
		// the store returns a connector.
		while (connector.store.getAgentConnector() == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) { }
		}
		
		if (connector.agentClass == null) {
			connector.sendMessage("card creation error", (short) 29, null);
			return;
		}
		
		try {
			if (connector.prefs.getString(connector.agentClass
					.getCanonicalName(), null) == null) {
				Class<?>[] install_params = new Class<?>[1];
				install_params[0] = CardAgentConnector.class;
				
				// Invoked with a null target, so install must be a static method of the agent
				// class.
				connector.agentClass.getMethod(
						"install", install_params).invoke(
								null, connector);
				
				// Initialize the installed agent
				
				connector.initAgent(creationData);
				
				// Now store the instance to preferences
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(byteStream);
				if (connector.agentInstance != null) {

					oos.writeObject(connector.agentInstance);
					oos.close();

					Editor ed = connector.prefs.edit();
					// The key is the one the connector's constructor reads to restore this
					// instance next time, which also skips install.
					ed.put(connector.agentClass
							.getCanonicalName(), Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT));
					ed.commit();
				}
			}
			
			connector.agentClass.getMethod("create").invoke(connector.agentInstance);
			connector.sendMessage("card creation finished", (short) 23, null);
			
			PendingMessages.registerCard(connector.context, connector.card);
		} catch (IllegalAccessException e) {
			connector.sendMessage("card creation error", (short) 29, e);
		} catch (IllegalArgumentException e) {
			connector.sendMessage("card creation error", (short) 29, e);
		} catch (SecurityException e) {
			connector.sendMessage("card creation error", (short) 29, e);
		} catch (IOException e) {
			// Only IOException, as thrown by initAgent, clears the stored card; reflective
			// failures are just reported.
			connector.store.clearStoredCard();
			connector.sendMessage("card creation error", (short) 29, e);
		} catch (InvocationTargetException e) {
			connector.sendMessage("card creation error", (short) 29, e);
		} catch (NoSuchMethodException e) {
			connector.sendMessage("card creation error", (short) 29, e);
		}
	}
	
}
