package com.ellatro.virtualcard;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements a cheap SharedPreferences with read only access.
 */
public final class ReadOnlyData {
	Map<String, Object> values = null;

	/**
	 * The map passed in is kept as is, not copied, so later changes to it show through every
	 * getter.
	 */
	ReadOnlyData(HashMap<String, Object> values) {
		this.values = values;
	}

	/**
	 * @param key
	 *            label of the entry to read.
	 * @return true if the value exists for the given key, else false.
	 */
	public boolean contains(String key) {
		// A key mapped to null counts as absent, the same as a missing key.
		return (values.get(key) != null);
	}

	/**
	 * Retrieves the values and the keys of all data entries stored so far.
	 */
	public Map<String, ?> getAll() {
		// Returns the backing map itself, not a copy.
		return values;
	}

	/**
	 * @param key
	 *            label of the entry to read.
	 * @param defaultValue
	 * @return the corresponding boolean value if found and matching the data
	 *         type of the defaultValue api parameter, else defaultValue.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		boolean result = defaultValue;
		Object value = null;

		// Types must match exactly and no numeric conversion is done. For example, a value stored
		// as Integer 5 gives the default from getLong or getFloat.
		if ((value = values.get(key)) != null) {
			//
			if (value.getClass().equals(Boolean.class))
				result = (boolean) value;
		}
		//
		return result;
	}

	/**
	 * @param key
	 *            label of the entry to read.
	 * @param defaultValue
	 * @return the corresponding byte array value if found and matching the data
	 *         type of the defaultValue api parameter, else defaultValue.
	 */
	public byte[] getByteArray(String key, byte[] defaultValue) {
		byte[] result = defaultValue;
		Object value = null;

		// The stored array itself is returned, so changes by the caller affect later reads.
		if ((value = values.get(key)) != null) {
			//
			if (value.getClass().equals(byte[].class))
				result = (byte[]) value;
		}
		//
		return result;
	}

	/**
	 * @param key
	 *            label of the entry to read.
	 * @param defaultValue
	 * @return the corresponding float value if found and matching the data type
	 *         of the defaultValue api parameter, else defaultValue.
	 */
	public float getFloat(String key, float defaultValue) {
		float result = defaultValue;
		Object value = null;

		if ((value = values.get(key)) != null) {
			//
			if (value.getClass().equals(Float.class))
				result = (float) value;
		}
		//
		return result;
	}

	/**
	 * @param key
	 *            label of the entry to read.
	 * @param defaultValue
	 * @return the corresponding integer value if found and matching the data
	 *         type of the defaultValue api parameter, else defaultValue.
	 */
	public int getInt(String key, int defaultValue) {
		int result = defaultValue;
		Object value = null;

		if ((value = values.get(key)) != null) {
			//
			if (value.getClass().equals(Integer.class))
				result = (int) value;
		}
		//
		return result;
	}

	/**
	 * @param key
	 *            label of the entry to read.
	 * @param defaultValue
	 * @return the corresponding long value if found and matching the data type
	 *         of the defaultValue api parameter, else defaultValue.
	 */
	public long getLong(String key, long defaultValue) {
		long result = defaultValue;
		Object value = null;

		if ((value = values.get(key)) != null) {
			//
			if (value.getClass().equals(Long.class))
				result = (long) value;
		}
		//
		return result;
	}

	/**
	 * @param key
	 *            label of the entry to read.
	 * @param defaultValue
	 * @return the corresponding string value if found and matching the data
	 *         type of the defaultValue api parameter, else defaultValue.
	 */
	public String getString(String key, String defaultValue) {
		String result = defaultValue;
		Object value = null;

		if ((value = values.get(key)) != null) {
			//
			if (value.getClass().equals(String.class))
				result = (String) value;
		}
		//
		return result;
	}
}
