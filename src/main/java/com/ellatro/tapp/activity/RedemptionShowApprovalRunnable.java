package com.ellatro.tapp.activity;

import com.ellatro.tapp.dialogs.ApprovalDialogs;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;

class RedemptionShowApprovalRunnable implements Runnable {
	final RedemptionActivity activity;
	final String title;
	final String message;
	final VirtualCard card;
	final ApprovalData approvalData;

	RedemptionShowApprovalRunnable(RedemptionActivity activity, String title,
			String message, VirtualCard card, ApprovalData approvalData) {
		this.activity = activity;
		this.title = title;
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
				title, message, card, approvalData);
	}
}
