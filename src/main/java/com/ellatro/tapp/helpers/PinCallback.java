package com.ellatro.tapp.helpers;

/**
 * Each finished prompt fires one of these; a wrong-length entry fires none.
 */
public interface PinCallback {

	/**
	 * Called when the entered pin is valid
	 */
	public void onPinVerified();
	
	/**
	 * Called when the entered pin is invalid or the prompt was cancelled
	 */
	public void onPinRejected();
	
	/**
	 * Called when no pin has been set
	 */
	public void onNoPinSet();
	
}
