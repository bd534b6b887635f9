/*
 * Attaches a new fade animation from the feedback helper to the activity's redeem layout, then
 * invalidates the layout so it is redrawn with it.
 */
package com.ellatro.tapp.activity;

import android.view.animation.Animation;

import com.ellatro.tapp.helpers.Feedback;

class RedemptionFadeOutRunnable implements Runnable {
	final RedemptionActivity activity;

	RedemptionFadeOutRunnable(RedemptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Animation fade = Feedback.createFadeAnimation();
		activity.redeemLayout.setAnimation(fade);
		activity.redeemLayout.invalidate();
	}
}
