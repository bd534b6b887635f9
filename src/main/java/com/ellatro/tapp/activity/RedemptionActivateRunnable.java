/*
 * Vibrates the device three times through the feedback helper when run, using the context supplied
 * at construction.
 */
package com.ellatro.tapp.activity;

import android.content.Context;

import com.ellatro.tapp.helpers.Feedback;

class RedemptionActivateRunnable implements Runnable {
	final RedemptionActivity activity;
	final Context context;

	RedemptionActivateRunnable(RedemptionActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void run() {
		Feedback.vibrateThrice(context);
	}
}
