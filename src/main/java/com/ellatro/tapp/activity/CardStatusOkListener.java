/*
 * Ok button listener for the card status alert; it does nothing, so the click only closes the
 * dialog.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class CardStatusOkListener implements DialogInterface.OnClickListener {
	final CardStatusReceiver owner;
	
	CardStatusOkListener(CardStatusReceiver owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// nothing
	}
}
