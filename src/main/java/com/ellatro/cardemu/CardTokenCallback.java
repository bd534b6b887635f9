package com.ellatro.cardemu;

import java.io.IOException;

/**
 * Receives a CardQueryTask outcome; onTokenReady gets the same query after it was sent.
 */
public interface CardTokenCallback {

	public void onTokenReady(ApiRequest query);
	
	public void onTokenError(IOException error,ApiRequest query);
	
}
