package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;
import com.ellatro.virtualcard.VirtualCard;

import java.io.IOException;

/**
 * Sends a refusal to the card. Unlock follows the call, so an IOException skips it.
 */
class ApprovalNoListener implements DialogInterface.OnClickListener {
	final ApprovalDialogs owner;
	final VirtualCard card;
	final Activity activity;
	ApprovalNoListener (ApprovalDialogs owner, VirtualCard card, Activity activity){this.owner=owner;this.card=card;this.activity=activity;}
	public void onClick(DialogInterface dialog, int which) {
		try {
			card.messageApproval(false);
			if (activity != null) {
				OrientationLock.unlockOrientation(activity);
			}
		} catch (IOException e){
		}
	}
}
