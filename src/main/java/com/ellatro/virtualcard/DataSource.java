/*
 * Loads the card service's persistent data into a map keyed by name, turning each entry's type and
 * value strings into typed objects, and hands out an Editor bound to the same connector and to
 * this instance.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent's persistent data, loaded from the card service; Editor writes it back.
 */
final class DataSource {
	Map<String, Object> values = null;
	private CardAgentConnector connector = null;

	DataSource(CardAgentConnector connector) throws IOException {
		this.connector = connector;
		values = new HashMap<String, Object>();

		// A null answer leaves the map empty instead of failing.
		JSONObject json = connector.fetchPersistentData();
		if (json == null)
			return;

		// An entry that lacks type or value, or holds a number that does not parse, stops the
		// whole load with IOException BAD_DATA.
		try {
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				values.put(key, decode(entry.getString("type"), entry.getString("value")));
			}
		} catch (JSONException e) {
			throw new IOException("BAD_DATA");
		} catch (NumberFormatException e) {
			throw new IOException("BAD_DATA");
		}
	}

	// The reverse of Editor.commit's encoding
	private static Object decode(String type, String value) {
		if (type.equals(byte[].class.getCanonicalName())) {
			// Two hex digits make one byte: "0aff" gives length 2, then 0x0a and 0xff, which the
			// byte cast stores as -1.
			byte[] bytes = new byte[value.length() / 2];
			for (int index = 0; index < bytes.length; index++)
				bytes[index] = (byte) Integer.parseInt(value.substring(2 * index, 2 * index + 2), 16);
			return bytes;
		}
		if (type.equals(Integer.class.getCanonicalName()))
			return Integer.valueOf(value);
		if (type.equals(Long.class.getCanonicalName()))
			return Long.valueOf(value);
		if (type.equals(Float.class.getCanonicalName()))
			return Float.valueOf(value);
		if (type.equals(Boolean.class.getCanonicalName()))
			return Boolean.valueOf(value);
		// An unknown type name keeps the raw string, and Boolean.valueOf gives false for any value
		// other than true in any letter case.
		return value;
	}

	String getString(String key, String defaultValue) {
		Object value = values.get(key);
		return (value instanceof String) ? (String) value : defaultValue;
	}

	Map<String, Object> getValues() {
		return values;
	}

	Editor edit() {
		return new Editor(connector, this);
	}
}
