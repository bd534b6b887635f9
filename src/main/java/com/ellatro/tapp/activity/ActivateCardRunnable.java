/*
 * Vibrates the device three times through the feedback helper, using the context given at
 * construction; CardStatusReceiver starts it on a new thread.
 */
package com.ellatro.tapp.activity;

import android.content.Context;

import com.ellatro.tapp.helpers.Feedback;

class ActivateCardRunnable implements Runnable {
	final CardStatusReceiver owner;
	final Context context;
	
	ActivateCardRunnable (CardStatusReceiver owner, Context context) {
		this.owner = owner;
		this.context = context;
	}
	
	@Override
	public void run() {
		Feedback.vibrateThrice(context);
	}
}
