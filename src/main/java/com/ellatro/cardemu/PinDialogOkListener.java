package com.ellatro.cardemu;

import android.content.DialogInterface;

/**
 * Releases the orientation lock taken by showMessage when OK is pressed.
 */
class PinDialogOkListener implements DialogInterface.OnClickListener {

	final PinTaskLauncher owner;
	
	PinDialogOkListener(PinTaskLauncher owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {	        		
    	OrientationLock.unlockOrientation(owner.activity);
	}

}
