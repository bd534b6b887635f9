/*
 * Handles the true/false dialog's false button. It records false as the answer in the TrueFalse
 * payload and sends the whole ApprovalData with messageApproval(true, approvalData), unlike the
 * plain refusal sent on cancel.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;

import java.io.IOException;

class TrueFalseNoListener implements DialogInterface.OnClickListener {
	final ApprovalDialogs owner;
	final Activity activity;
	final VirtualCard card;
	final ApprovalData approvalData;
	TrueFalseNoListener (ApprovalDialogs owner, Activity activity, VirtualCard card, ApprovalData approvalData){this.owner=owner;this.activity=activity;this.card=card;this.approvalData=approvalData;}
	public void onClick(DialogInterface dialog, int which) {
		try {
			// Unlocking comes first, before anything that can throw, so a failed send cannot leave
			// the orientation locked.
			OrientationLock.unlockOrientation(activity);
			((ApprovalData.TrueFalse)approvalData.getApprovalData()).setAnswer(false);
			card.messageApproval(true, approvalData);
		} catch (IOException e){
			owner.showMessage(activity, card.getVirtualCardId(), "Your answer could not be sent to the card");
		}
	}
}
