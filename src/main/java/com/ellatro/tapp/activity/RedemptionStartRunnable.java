/*
 * Gives one long vibration through the feedback helper, using the context supplied at
 * construction.
 */
package com.ellatro.tapp.activity;

import android.content.Context;

import com.ellatro.tapp.helpers.Feedback;

class RedemptionStartRunnable implements Runnable {
	final RedemptionActivity activity;
	final Context context;

	RedemptionStartRunnable(RedemptionActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void run() {
		Feedback.vibrateLong(context);
	}
}
