package com.ellatro.tapp.activity;

import android.view.animation.Animation;

import com.ellatro.tapp.helpers.Feedback;

class RedemptionZoomInRunnable implements Runnable {
	final RedemptionActivity activity;

	RedemptionZoomInRunnable(RedemptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Animation scale = Feedback.createPulseAnimation();
		activity.redeemLayout.setAnimation(scale);
		activity.redeemLayout.invalidate();
	}
}
