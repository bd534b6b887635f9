/*
 * Replaces the activity's current dialog with an approval message for the card id, message and
 * virtual card. The old dialog is dismissed first, and the returned dialog is stored in
 * activity.dialog.
 */
package com.ellatro.tapp.activity;

import com.ellatro.tapp.dialogs.ApprovalDialogs;
import com.ellatro.virtualcard.VirtualCard;

class RedemptionShowCardWithDataRunnable implements Runnable {
	final RedemptionActivity activity;
	final String cardId;
	final String message;
	final VirtualCard card;

	RedemptionShowCardWithDataRunnable(RedemptionActivity activity,
			String cardId, String message, VirtualCard card) {
		this.activity = activity;
		this.cardId = cardId;
		this.message = message;
		this.card = card;
	}

	@Override
	public void run() {
		if (activity.dialog != null) {
			activity.dialog.dismiss();
		}
		activity.dialog = new ApprovalDialogs().showApprovalMessage(activity,
				cardId, message, card);
	}
}
