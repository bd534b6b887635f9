package com.ellatro.tapp.activity;

import android.content.Context;

import com.ellatro.tapp.helpers.Feedback;

class RedemptionVibrateLongRunnable implements Runnable {
	final RedemptionActivity activity;
	final Context context;

	RedemptionVibrateLongRunnable(RedemptionActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void run() {
		Feedback.vibrateLong(context);
	}
}
