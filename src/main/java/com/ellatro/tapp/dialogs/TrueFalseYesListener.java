/*
 * Handles the true/false dialog's true button: it unlocks orientation, sets the answer to true on
 * the TrueFalse payload, and sends the whole ApprovalData with messageApproval(true,
 * approvalData).
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;

import java.io.IOException;

class TrueFalseYesListener implements DialogInterface.OnClickListener {
	final ApprovalDialogs owner;
	final Activity activity;
	/**
	 * This is the same payload object that showApprovalRequest got from
	 * approvalData.getApprovalData(), so setting the answer here changes what approvalData carries
	 * when sent.
	 */
	final Object data;
	final VirtualCard card;
	final ApprovalData approvalData;
	TrueFalseYesListener (ApprovalDialogs owner, Activity activity, Object data, VirtualCard card, ApprovalData approvalData){this.owner=owner;this.activity=activity;this.data=data;this.card=card;this.approvalData=approvalData;}
	public void onClick(DialogInterface dialog, int which) {
		try {
			OrientationLock.unlockOrientation(activity);
			((ApprovalData.TrueFalse)data).setAnswer(true);
			card.messageApproval(true, approvalData);
		} catch (IOException ex){
			owner.showMessage(activity, card.getVirtualCardId(), "Your answer could not be sent to the card");
		}
	}
}
