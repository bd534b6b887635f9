/*
 * Cancel handler for a card-list dialog; onCancel is empty, so cancelling just closes the dialog.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class CardListAltCancelListener implements DialogInterface.OnCancelListener {
    final CardListActivity activity;

    CardListAltCancelListener(CardListActivity input) {
        activity = input;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
