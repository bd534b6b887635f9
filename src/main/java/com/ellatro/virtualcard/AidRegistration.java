package com.ellatro.virtualcard;

import java.io.Serializable;
import java.util.ArrayList;

public class AidRegistration implements Serializable {
	private static final long serialVersionUID = 1L;
	private String category=null;
	/**
	 * Null until the first registerAid, so getAids returns null then, while getAidsCopy returns an
	 * empty list.
	 */
	private byte[][] aids=null;

	public AidRegistration(String category){
		this.category=category;
	}
	
	public byte[][] getAids(){
		return aids;
	}

	public ArrayList<byte[]> getAidsCopy(){
		ArrayList<byte[]> returnVal;
		
		if (aids == null)
			returnVal=new ArrayList<byte[]>(0);
		else{
			// Construct new object for return
			returnVal=new ArrayList<byte[]>(aids.length);

			// Populate it with copies of current data.
			for (int index=0;index<aids.length;index++)
				returnVal.add(aids[index].clone());
		}

		return returnVal;
	}
	
	public String getCategory(){
		return category;
	}
	
	/**
	 * Grows the array by one on each call, copying every entry. Duplicates are not filtered, and
	 * the caller's array is stored as given.
	 */
	public void registerAid(byte[] aid) {
		short index;
		
		if (aids == null)
			aids = new byte[0][];
		
		// Make a new array to take in the new AID.
		byte[][] newAids = new byte[aids.length + 1][];
		
		// Copy the existing AIDs to the new array.
		for (index=0;index<aids.length;index++)
			newAids[index] = aids[index];
		
		// Add the new AID to the array.
		newAids[index] = aid;
		
		// Use it.
		aids = newAids;
	}
}
