/*
 * Attaches a new pulse animation from the feedback helper to the activity's redeem layout, then
 * invalidates the layout so it is redrawn with it.
 */
package com.ellatro.tapp.activity;

import android.view.animation.Animation;

import com.ellatro.tapp.helpers.Feedback;

class RedemptionSlideInRunnable implements Runnable {
	final RedemptionActivity activity;

	RedemptionSlideInRunnable(RedemptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Animation pulse = Feedback.createPulseAnimation();
		activity.redeemLayout.setAnimation(pulse);
		activity.redeemLayout.invalidate();
	}
}
