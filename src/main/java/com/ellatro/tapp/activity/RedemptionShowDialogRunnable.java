/*
 * Dismisses the activity's current dialog, then creates and shows one from the given builder and
 * stores it as the activity's dialog.
 */
package com.ellatro.tapp.activity;

import android.app.AlertDialog;

class RedemptionShowDialogRunnable implements Runnable {
	final RedemptionActivity activity;
	final AlertDialog.Builder builder;

	RedemptionShowDialogRunnable(RedemptionActivity activity,
			AlertDialog.Builder builder) {
		this.activity = activity;
		this.builder = builder;
	}

	@Override
	public void run() {
		if (activity.dialog != null) {
			activity.dialog.dismiss();
		}
		activity.dialog = builder.create();
		activity.dialog.show();
	}
}
