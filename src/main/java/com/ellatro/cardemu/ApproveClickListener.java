package com.ellatro.cardemu;

import android.content.DialogInterface;

import java.io.IOException;

class ApproveClickListener implements DialogInterface.OnClickListener {
	final ApprovalDialogTask outer;

	ApproveClickListener(ApprovalDialogTask outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// Reports approval (a failure as a card message), then releases the orientation lock
			// taken when the dialog was shown.
			outer.card.messageApproval(true);
		} catch (IOException e) {
			outer.emu.showMessage(outer.card.getVirtualCardId(), "Your answer could not be sent to the card");
		} finally {
	        if (outer.emu.activity != null) {
	    	    OrientationLock.unlockOrientation(outer.emu.activity);
	        }
		}
	}
}
