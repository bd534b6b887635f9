package com.ellatro.cardemu;

import android.content.DialogInterface;

/**
 * Releases the orientation lock taken in CardLoadTask.onPreExecute once the progress dialog
 * closes.
 */
class LoadTaskDismissListener implements DialogInterface.OnDismissListener {

	final CardLoadTask owner;
	
	LoadTaskDismissListener(CardLoadTask owner) {
		this.owner=owner;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (owner.activity!=null)
        	OrientationLock.unlockOrientation(owner.activity);
	}

}
