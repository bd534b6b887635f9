package com.ellatro.tapp.activity;

import com.ellatro.tapp.dialogs.ApprovalDialogs;

class CardListResultRunnable implements Runnable {
    final CardListActivity activity;
    final String         cardId;
    final String         cardNumber;

    CardListResultRunnable(CardListActivity cardListActivity, String emulatedCardId, String cardNumberInput) {
        activity = cardListActivity;
        cardId = emulatedCardId;
        cardNumber = cardNumberInput;
    }

    @Override
    public void run() {
        if (activity.getDialog() != null) {
            activity.getDialog().dismiss();
        }

        activity.setDialog(new ApprovalDialogs().showMessage(activity, cardId, cardNumber));
    }
}
