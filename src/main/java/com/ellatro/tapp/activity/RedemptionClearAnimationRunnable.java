/*
 * Removes any animation attached to the activity's redeem layout and invalidates it so it redraws
 * without one.
 */
package com.ellatro.tapp.activity;

class RedemptionClearAnimationRunnable implements Runnable {
	final RedemptionActivity activity;

	RedemptionClearAnimationRunnable(RedemptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.redeemLayout.setAnimation(null);
		activity.redeemLayout.invalidate();
	}
}
