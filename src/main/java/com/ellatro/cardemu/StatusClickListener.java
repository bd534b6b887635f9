/*
 * A click listener for the status dialog's OK button that does nothing; the dialog closes when OK
 * is pressed.
 */
package com.ellatro.cardemu;

import android.content.DialogInterface;

class StatusClickListener implements DialogInterface.OnClickListener {
	final CardStatusReceiver outer;

	StatusClickListener(CardStatusReceiver outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
