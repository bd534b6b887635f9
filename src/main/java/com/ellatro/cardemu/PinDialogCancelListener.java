package com.ellatro.cardemu;

import android.content.DialogInterface;

/**
 * Releases the orientation lock taken by showMessage when its dialog is cancelled.
 */
class PinDialogCancelListener implements DialogInterface.OnCancelListener {

	final PinTaskLauncher owner;
	
	PinDialogCancelListener(PinTaskLauncher owner) {
		this.owner=owner;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {               		
    	OrientationLock.unlockOrientation(owner.activity);
	}

}
