/*
 * Click handler for card-list dialog buttons with an empty onClick, leaving the dialog's default
 * handling.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class CardListNoOpClickListener implements DialogInterface.OnClickListener {
    final CardListActivity activity;

    CardListNoOpClickListener(CardListActivity input) {
        activity = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
