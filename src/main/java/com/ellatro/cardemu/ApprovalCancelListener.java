/*
 * Releases the screen orientation lock when the approval dialog is cancelled, and does nothing if
 * the emulator has no activity.
 */
package com.ellatro.cardemu;

import android.content.DialogInterface;

class ApprovalCancelListener implements DialogInterface.OnCancelListener {
	final ApprovalDialogTask outer;

	ApprovalCancelListener(ApprovalDialogTask outer) {
		this.outer = outer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
        if (outer.emu.activity != null) {
    	    OrientationLock.unlockOrientation(outer.emu.activity);
	    }		
	}
}
