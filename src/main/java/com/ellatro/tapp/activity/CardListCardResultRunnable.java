package com.ellatro.tapp.activity;

import com.ellatro.tapp.dialogs.ApprovalDialogs;
import com.ellatro.virtualcard.VirtualCard;

class CardListCardResultRunnable implements Runnable {
    final CardListActivity activity;
    final String           cardId;
    final String           cardNumber;
    final VirtualCard      virtualCard;

    CardListCardResultRunnable(CardListActivity cardListActivity, String cardIdOfActive, String cardNumberInput, VirtualCard virtualCardInput) {
        activity = cardListActivity;
        cardId = cardIdOfActive;
        cardNumber = cardNumberInput;
        virtualCard = virtualCardInput;
    }

    @Override
    public void run() {
        if (activity.getDialog() != null) {
            activity.getDialog().dismiss();
        }

        activity.setDialog(new ApprovalDialogs().showApprovalMessage(activity, cardId, cardNumber, virtualCard));
    }
}
