/*
 * Replaces the activity's current dialog with a message dialog for the given card id and message.
 * The returned dialog is kept in activity.dialog for later dismissal.
 */
package com.ellatro.tapp.activity;

import com.ellatro.tapp.dialogs.ApprovalDialogs;

class RedemptionShowCardRunnable implements Runnable {
	final RedemptionActivity activity;
	final String cardId;
	final String message;

	RedemptionShowCardRunnable(RedemptionActivity activity, String cardId,
			String message) {
		this.activity = activity;
		this.cardId = cardId;
		this.message = message;
	}

	@Override
	public void run() {
		if (activity.dialog != null) {
			activity.dialog.dismiss();
		}
		activity.dialog = new ApprovalDialogs().showMessage(activity, cardId,
				message);
	}
}
