/*
 * Cancel listener for a redemption screen dialog; it does nothing, so a cancel only closes it.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class RedemptionCancelListener implements DialogInterface.OnCancelListener {
	final RedemptionActivity activity;

	RedemptionCancelListener(RedemptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// do nothing
	}
}
