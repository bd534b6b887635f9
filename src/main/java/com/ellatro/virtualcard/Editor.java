package com.ellatro.virtualcard;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Editor {
	private CardAgentConnector connector=null;
	private DataSource dataSource=null;
	private Map<String, Object> values=null;
	private Map<String, Object> pendingPuts=null;
	private boolean clearRequested=false;

	/**
	 * values starts as a copy, so edits never reach dataSource before a successful commit.
	 */
	Editor(CardAgentConnector connector, DataSource dataSource){
		this.connector=connector;
		this.dataSource=dataSource;

		// Always start off with a copy of what the DB values look like, so we can make changes.
		if (dataSource != null)
			values=new HashMap<String, Object>(dataSource.getValues());
		else
			values=new HashMap<String, Object>();
		
		// Start off with no pending puts.
		pendingPuts=new HashMap<String, Object>();
		clearRequested=false;
	}
	
	/**
	 * Adds a String to the pending puts.
	 */
	Editor put(String key, String value) {
		pendingPuts.put(key, value);
		return this;
	}

	/**
	 * Sends all values to the connector as JSON and, on success, makes them the current values.
	 * 
	 * @return true if the connector accepted the data.
	 */
	boolean commit(){
		HashMap<String,Object> newValues = new HashMap<String, Object>();
		Map<String, Object> edits = new HashMap<String, Object>(pendingPuts);
		// Starting from values means the whole map is sent, not just the edits.
		Map<String, Object> changed = new HashMap<String, Object>(values);
		
		// If anything is requested to be cleared, clear it and reset the flag.
		if (clearRequested) {
			clearRequested = false;
			changed = new HashMap<String, Object>();
		}

		// Go through each set/put request and update the list and remove it from our request queue.
		for (Iterator<Map.Entry<String, Object>> iterator = edits.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> entry = iterator.next();
			changed.put(entry.getKey().toString(), entry.getValue());
			iterator.remove();
		}
		
		// Create a copy of the values.
		newValues = new HashMap<String, Object>(changed);
		JSONObject json = new JSONObject();
		
		// Encode each entry as a JSON object holding its type and value.
		for (Iterator<Map.Entry<String, Object>> iter = changed.entrySet().iterator(); iter.hasNext();){
			Map.Entry<String, Object> entry=iter.next();
			
			// Skip null entries.
			if ((entry == null) || (entry.getValue() == null) || (entry.getKey() == null)){
			} else {
				JSONObject tmp = new JSONObject();

				try {
					// The type is the canonical class name, e.g. "java.lang.Integer" or "byte[]".
					tmp.put("type", entry.getValue().getClass().getCanonicalName());
					if (entry.getValue().getClass().equals(byte[].class)) {
						byte[] bytes = (byte[]) entry.getValue();
						String tmpVal = "";

						// Byte arrays are sent as lowercase hex.
						for (int index = 0; index < bytes.length; index++)
							tmpVal += String.format("%02x", 0xff & bytes[index]);

						tmp.put("value", tmpVal);
					} else
						tmp.put("value", entry.getValue().toString());

					json.put(entry.getKey().toString(), tmp);
				} catch (JSONException e) {
                    // Entries that cannot be encoded are left out.
				}
			}
			
			iter.remove();
		}

		try {
			connector.sendPersistentData(json);
		} catch (IOException e) {
			// On failure, values and pending puts are unchanged, so commit can be retried.
			return false;
		}
		
		// On success, the local values reflect what was sent.
		if (dataSource != null){
			// dataSource always gets most recent values, set that before changing local value copies.
			dataSource.values = newValues;
		}
		values = newValues;
		
		// Clear the pending puts after a successful commit.
		pendingPuts=new HashMap<String, Object>();

		return true;
	}
}
