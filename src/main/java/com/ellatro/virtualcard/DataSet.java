/*
 * Collects typed values under string keys through chainable put and remove calls and hands out
 * ReadOnlyData snapshots; a later put replaces a key's value whatever its earlier type.
 */
package com.ellatro.virtualcard;

import java.util.HashMap;
import java.util.Map;

/**
 * A ReadOnlyData can be retrieved from this using getReadOnlyData.
 */
public final class DataSet {
	private Map<String, Object> values=null;
	
	public DataSet(){
		values=new HashMap<String, Object>();
	}
	
	public ReadOnlyData getReadOnlyData(){
		// Copies the map so later puts do not reach the snapshot; the copy is shallow, so a stored
		// byte array is still shared.
		return new ReadOnlyData(new HashMap<String, Object>(values));
	}
	
	public DataSet putBoolean(String key, boolean value){
		values.put(key, value);
		return this;
	}
	
	public DataSet putByteArray(String key, byte[] value){
		values.put(key, value);
		return this;
	}
	
	public DataSet putFloat(String key, float value){
		values.put(key, value);
		return this;
	}
	
	public DataSet putInt(String key, int value){
		values.put(key, value);
		return this;
	}
	
	public DataSet putLong(String key, long value){
		values.put(key, value);
		return this;
	}
	
	public DataSet putString(String key, String value){
		values.put(key, value);
		return this;
	}

	public DataSet remove(String key){
		values.remove(key);
		return this;
	}
}
