/*
 * Cancel handler for the true/false approval dialog. It unlocks orientation first, then sends a
 * plain refusal with messageApproval(false) and no answer data, showing a card message if that
 * send throws IOException.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;
import com.ellatro.virtualcard.VirtualCard;

import java.io.IOException;

class TrueFalseCancelListener implements DialogInterface.OnCancelListener {
	final ApprovalDialogs owner;
	final Activity activity;
	final VirtualCard card;
	TrueFalseCancelListener (ApprovalDialogs owner, Activity activity, VirtualCard card){this.owner=owner;this.activity=activity;this.card=card;}
	public void onCancel(DialogInterface dialog) {
		OrientationLock.unlockOrientation(activity);
		try {
			card.messageApproval(false);
		} catch (IOException e){
			owner.showMessage(activity, card.getVirtualCardId(), "Your answer could not be sent to the card");
		}
	}
}
