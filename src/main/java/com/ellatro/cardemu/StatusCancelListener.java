/*
 * A cancel listener for the status dialog that does nothing when that dialog is cancelled.
 */
package com.ellatro.cardemu;

import android.content.DialogInterface;

class StatusCancelListener implements DialogInterface.OnCancelListener {
	final CardStatusReceiver outer;

	StatusCancelListener(CardStatusReceiver outer) {
		this.outer = outer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
