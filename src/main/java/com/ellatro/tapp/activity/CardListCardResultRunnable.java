/*
 * Shows an approval message for the active card on the card list. run first dismisses any dialog
 * the activity holds, then stores the dialog returned by ApprovalDialogs.showApprovalMessage as
 * the current one, so only the newest stays open.
 */
package com.ellatro.tapp.activity;

import com.ellatro.tapp.dialogs.ApprovalDialogs;
import com.ellatro.virtualcard.VirtualCard;

class CardListCardResultRunnable implements Runnable {
    final CardListActivity activity;
    final String           cardId;
    final String           message;
    final VirtualCard      virtualCard;

    CardListCardResultRunnable(CardListActivity cardListActivity, String cardIdOfActive, String messageInput, VirtualCard virtualCardInput) {
        activity = cardListActivity;
        cardId = cardIdOfActive;
        message = messageInput;
        virtualCard = virtualCardInput;
    }

    @Override
    public void run() {
        if (activity.getDialog() != null) {
            activity.getDialog().dismiss();
        }

        activity.setDialog(new ApprovalDialogs().showApprovalMessage(activity, cardId, message, virtualCard));
    }
}
