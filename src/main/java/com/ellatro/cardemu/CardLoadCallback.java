package com.ellatro.cardemu;

import com.ellatro.virtualcard.VirtualCard;

import java.io.IOException;

/**
 * Receives a CardLoadTask outcome; error messages, when set, are codes such as NO_PIN.
 */
public interface CardLoadCallback {

	public void onCardLoaded(VirtualCard card);
	
	public void onCardError(IOException error,String cardId);
	
}
