package com.ellatro.cardemu;

import android.content.DialogInterface;

/**
 * OK on the incorrect-pin dialog frees orientation, then asks for the pin again.
 */
class PinRetryOkListener implements DialogInterface.OnClickListener {

	final PinTaskLauncher owner;
	
	PinRetryOkListener(PinTaskLauncher owner) {
		this.owner=owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {	        		
    	OrientationLock.unlockOrientation(owner.activity);
		owner.launchGetPin();
	}

}
