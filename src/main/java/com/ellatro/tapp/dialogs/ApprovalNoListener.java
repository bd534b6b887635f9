package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;
import com.ellatro.virtualcard.VirtualCard;

import java.io.IOException;

/**
 * Sends a refusal to the card; a failure is shown as a card message. Unlock runs in finally, so an
 * IOException does not skip it.
 */
class ApprovalNoListener implements DialogInterface.OnClickListener {
	final ApprovalDialogs owner;
	final VirtualCard card;
	final Activity activity;
	ApprovalNoListener (ApprovalDialogs owner, VirtualCard card, Activity activity){this.owner=owner;this.card=card;this.activity=activity;}
	public void onClick(DialogInterface dialog, int which) {
		try {
			card.messageApproval(false);
		} catch (IOException e){
			owner.showMessage(activity, card.getVirtualCardId(), "Your answer could not be sent to the card");
		} finally {
			if (activity != null) {
				OrientationLock.unlockOrientation(activity);
			}
		}
	}
}
