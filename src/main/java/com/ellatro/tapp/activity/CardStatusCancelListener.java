/*
 * Cancel listener for the card status alert; it does nothing, so a cancel only closes the dialog.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class CardStatusCancelListener implements DialogInterface.OnCancelListener {
	final CardStatusReceiver owner;
	
	CardStatusCancelListener(CardStatusReceiver owner) {
		this.owner = owner;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// do nothing
	}
}
