package com.ellatro.cardemu;

import android.content.DialogInterface;

/**
 * Cancelling the incorrect-pin dialog frees orientation, then asks for the pin again.
 */
class PinRetryCancelListener implements DialogInterface.OnCancelListener {

	final PinTaskLauncher owner;
	
	PinRetryCancelListener(PinTaskLauncher owner) {
		this.owner=owner;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {               		
    	OrientationLock.unlockOrientation(owner.activity);
		owner.launchGetPin();
	}

}
