/*
 * Replaces the activity's current dialog with an approval request that ApprovalDialogs builds from
 * the card id, message, virtual card and approval data. The old dialog is dismissed first. The
 * returned dialog is stored in activity.dialog, so the next dialog runnable can close it.
 */
package com.ellatro.tapp.activity;

import com.ellatro.tapp.dialogs.ApprovalDialogs;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;

class RedemptionShowApprovalRunnable implements Runnable {
	final RedemptionActivity activity;
	final String cardId;
	final String message;
	final VirtualCard card;
	final ApprovalData approvalData;

	RedemptionShowApprovalRunnable(RedemptionActivity activity, String cardId,
			String message, VirtualCard card, ApprovalData approvalData) {
		this.activity = activity;
		this.cardId = cardId;
		this.message = message;
		this.card = card;
		this.approvalData = approvalData;
	}

	@Override
	public void run() {
		if (activity.dialog != null) {
			activity.dialog.dismiss();
		}
		activity.dialog = new ApprovalDialogs().showApprovalRequest(activity,
				cardId, message, card, approvalData);
	}
}
