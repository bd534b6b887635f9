package com.ellatro.cardemu;

import android.content.DialogInterface;

/**
 * Releases the lock taken on CardEmu in CardQueryTask.onPreExecute once the progress dialog
 * closes.
 */
class CardQueryDismissListener implements DialogInterface.OnDismissListener {
	final CardQueryTask owner;
	
	CardQueryDismissListener(CardQueryTask owner) {
		this.owner=owner;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		OrientationLock.unlockOrientation(owner.cardEmu);							
	}
}
