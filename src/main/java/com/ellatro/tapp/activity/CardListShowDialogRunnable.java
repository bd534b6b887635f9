/*
 * Shows a dialog built elsewhere on the card list. run dismisses the current dialog, creates a new
 * one from the builder, stores it and then shows it.
 */
package com.ellatro.tapp.activity;

import android.app.AlertDialog;

class CardListShowDialogRunnable implements Runnable {
    final CardListActivity  activity;
    final AlertDialog.Builder builder;

    CardListShowDialogRunnable(CardListActivity cardListActivity, AlertDialog.Builder dialogBuilder) {
        activity = cardListActivity;
        builder = dialogBuilder;
    }

    @Override
    public void run() {
        if (activity.getDialog() != null) {
            activity.getDialog().dismiss();
        }

        activity.setDialog(builder.create());
        // show goes through getDialog, so setDialog must run first.
        activity.getDialog().show();
    }
}
