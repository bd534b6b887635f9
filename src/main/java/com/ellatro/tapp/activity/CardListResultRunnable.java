/*
 * Replaces the card list's current dialog with a plain message for an emulated card. run dismisses
 * the old dialog if there is one, then stores the one returned by ApprovalDialogs.showMessage.
 */
package com.ellatro.tapp.activity;

import com.ellatro.tapp.dialogs.ApprovalDialogs;

class CardListResultRunnable implements Runnable {
    final CardListActivity activity;
    final String         cardId;
    final String         message;

    CardListResultRunnable(CardListActivity cardListActivity, String emulatedCardId, String messageInput) {
        activity = cardListActivity;
        cardId = emulatedCardId;
        message = messageInput;
    }

    @Override
    public void run() {
        if (activity.getDialog() != null) {
            activity.getDialog().dismiss();
        }

        activity.setDialog(new ApprovalDialogs().showMessage(activity, cardId, message));
    }
}
