/*
 * Shows an approval request for an emulated card on the card list. run dismisses any dialog the
 * activity holds, then builds the request dialog through ApprovalDialogs. It passes the card id,
 * message, virtual card and approval data, and stores the result as the current dialog.
 */
package com.ellatro.tapp.activity;

import com.ellatro.tapp.dialogs.ApprovalDialogs;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;

class CardListApprovalResultRunnable implements Runnable {
    final CardListActivity activity;
    final String           cardId;
    final String           message;
    final VirtualCard      virtualCard;
    final ApprovalData     approvalData;

    CardListApprovalResultRunnable(CardListActivity cardListActivity, String emulatedCardId, String messageInput, VirtualCard virtualCardInput,
                                   ApprovalData approvalDataInput) {
        activity = cardListActivity;
        cardId = emulatedCardId;
        message = messageInput;
        virtualCard = virtualCardInput;
        approvalData = approvalDataInput;
    }

    @Override
    public void run() {
        // Closing the old dialog first matters because setDialog replaces the only reference to
        // it.
        if (activity.getDialog() != null) {
            activity.getDialog().dismiss();
        }

        activity.setDialog(new ApprovalDialogs().showApprovalRequest(activity, cardId, message, virtualCard, approvalData));
    }
}
