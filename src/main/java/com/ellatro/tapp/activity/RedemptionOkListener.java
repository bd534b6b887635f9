/*
 * Ok button listener for a redemption screen dialog; it does nothing beyond the dialog closing
 * itself.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class RedemptionOkListener implements DialogInterface.OnClickListener {
	final RedemptionActivity activity;

	RedemptionOkListener(RedemptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// nothing
	}
}
