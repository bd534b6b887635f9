package com.ellatro.cardemu;

import android.app.Activity;

import com.ellatro.virtualcard.Pin;

import java.io.IOException;

import oauth.signpost.OAuthConsumer;

/**
 * The app's emulated card: a CardCommand built with the credentials CardLoadTask chose.
 */
public class EmulatedCard extends CardCommand {

	public EmulatedCard(Activity activity, String cardId, Pin pin, OAuthConsumer consumer) throws IOException {
		super(activity, cardId, pin, consumer);
	}

	public EmulatedCard(Activity activity, String cardId, OAuthConsumer consumer) throws IOException {
		super(activity, cardId, consumer);
	}

	public EmulatedCard(Activity activity, String cardId, String token, Pin pin) throws IOException {
		super(activity, cardId, token, pin);
	}

	/**
	 * The active card is the activated one.
	 */
	public boolean isActive() {
		return isActivated();
	}
}
