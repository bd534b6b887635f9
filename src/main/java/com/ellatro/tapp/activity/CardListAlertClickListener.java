/*
 * Dialog click handler for the card list whose onClick does nothing, leaving the dialog's default
 * behavior.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class CardListAlertClickListener implements DialogInterface.OnClickListener {
    final CardListActivity activity;

    CardListAlertClickListener(CardListActivity input) {
        activity = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
