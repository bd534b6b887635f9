/*
 * Runs one APDU through the loaded agent on the connector's apduThread. It maps the transaction
 * origin to an APDU protocol, loads the command into the connector's shared APDU buffer, invokes
 * the agent's process(APDU) by reflection and reports through notifyCallback. ISOExceptions, from
 * setData or from the agent, become a status-word response; reflective failures reach the callback
 * as IOException. Each reporting path clears apduThread before the callback.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

import javacardx.apdu.ExtendedLength;

class CardApduTask implements Runnable {
	final CardAgentConnector connector;
	private byte[] data = null;
	private short protocol;
	CardTransaction callback = null;
    
    CardApduTask(CardAgentConnector connector, CardTransaction callback, byte[] data, short origin) {
    	this.connector = connector;
		this.data = data;
		this.protocol = origin;
		this.callback = callback;
    }
   
    @Override
	public void run() {
    	if (connector.agentClass == null || connector.agentInstance == null) {
			connector.apduThread = null;
			connector.notifyCallback(callback, null, false, new IOException("CLASS_NOT_FOUND"));
			return;
		}
    	
		// A null callback is also rejected here, although notifyCallback itself would simply do
		// nothing with it.
		if (data == null || callback == null) {
			connector.apduThread = null;
			connector.notifyCallback(callback, null, false, new IOException("BAD_PARAMETER"));
			return;
		}
		
		try {	
			// Agent origin constants are translated to APDU protocol constants; any other value is
			// passed on unchanged.
			if (protocol == Agent.NFC_TRANSACTION) {
				protocol = APDU.PROTOCOL_MEDIA_NFC;
			} else if (protocol == Agent.SOCKET_TRANSACTION) {
				protocol = APDU.PROTOCOL_MEDIA_SOCKET;
			} else if (protocol == Agent.SOFT_TRANSACTION) {
				protocol = APDU.PROTOCOL_MEDIA_SOFT;
			}
			
			if (connector.agentClass != null && connector.agentInstance != null) {
				try {
					// Agents that implement ExtendedLength get extended-length handling in
					// setData; all others get the short form.
					if (ExtendedLength.class.isAssignableFrom(
							connector.agentClass)) {
						connector.apdu.setData(data, 
								((Agent) connector.agentInstance).
								getProprietaryApplet(),
								protocol, 
								true);
					} else {
						connector.apdu.setData(data, 
								((Agent) connector.agentInstance).
								getProprietaryApplet(),
								protocol, 
								false);
					}
				} catch (ISOException e) {
					data = new byte[2];
					
					e.getReason();
					// The reason is split big-endian into two bytes, so reason 0x6700 becomes
					// {0x67, 0x00}.
					data[0] = (byte) ((e.getReason() >> 8) & 0xFF);
					data[1] = (byte) (e.getReason() & 0xFF);
					
					connector.apduThread = null;
					if (connector.apdu.getTransactionSuccess()) {
						connector.notifyCallback(callback, data, true, null);
					} else {
						connector.notifyCallback(callback, data, false, null);
					}
					
					return;
				}
				
				// Run class method process
				
				try {
					Class<?>[] params = new Class<?>[1];
					params[0] = APDU.class;
					
					connector.agentClass.getMethod("process", params).invoke(connector.agentInstance, connector.apdu);
				} catch (IllegalAccessException e) {
					throw new IOException("CLASS_NOT_FOUND");
				} catch (NoSuchMethodException e) {
					throw new IOException("CLASS_NOT_FOUND");
				} catch (InvocationTargetException e) {
					// Only an ISOException thrown by the agent keeps its reason. Anything else
					// becomes SW_UNKNOWN, rethrown as an ISOException for the outer handler.
					short sw = ISO7816.SW_UNKNOWN;
					
					if (e.getTargetException().getClass() == ISOException.class) {
						sw = ((ISOException) e.getCause()).getReason();
					}
					
					throw new ISOException(sw);
				} catch (IllegalArgumentException e) {
					throw new IOException("CLASS_NOT_FOUND");
				} catch (SecurityException e) {
					throw new IOException("CLASS_NOT_FOUND");
				}
			} else {
				throw new IOException("CLASS_NOT_FOUND");
			}
			
			byte[] buffer = connector.apdu.getData();
			// Response data is used only when the buffer reached STATE_FULL_OUTGOING; otherwise
			// the body is empty.
			if (buffer == null || connector.apdu.getState() != APDU.STATE_FULL_OUTGOING) {
				buffer = new byte[0];
			}
			
			// For non-proprietary applets the status word 90 00 is appended, so a 3-byte body
			// becomes 5 bytes ending 0x90 0x00. Proprietary applets get the data alone.
			if (!((Agent) connector.agentInstance).getProprietaryApplet()) {
				byte[] tmpBuffer = new byte[buffer.length + 2];
				
				for (int i = 0; i < buffer.length; i++) {
					tmpBuffer[i] = buffer[i];
				}
				
				tmpBuffer[buffer.length] = (byte) 0x90;
				tmpBuffer[buffer.length + 1] = (byte) 0x00;
				
				buffer = tmpBuffer;
			}
			
			connector.apduThread = null;
			if (connector.apdu.getTransactionSuccess()) {
				connector.notifyCallback(callback, buffer, true, null);
			} else {
				connector.notifyCallback(callback, buffer, false, null);
			}
		} catch (ISOException e) {
			byte[] errorBuffer = null;
			
			// Proprietary applets receive an empty error response; others get the reason as two
			// bytes.
			if (((Agent) connector.agentInstance).getProprietaryApplet()) {
				errorBuffer = new byte[0];
			} else {
				errorBuffer = new byte[2];

				errorBuffer[0] = (byte) ((e.getReason() >> 8) & 0xFF);
				errorBuffer[1] = (byte) (e.getReason() & 0xFF);
			}
			
			connector.apduThread = null;
			
			if (connector.apdu.getTransactionSuccess()) {
				connector.notifyCallback(callback, errorBuffer, true, null);
			} else {
				connector.notifyCallback(callback, errorBuffer, false, null);
			}
		} catch (IOException e) {
			connector.apduThread = null;
			connector.notifyCallback(callback, null, false, e);
		}
    }
}
