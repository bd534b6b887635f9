/*
 * Cancel handler for card-list dialogs with an empty onCancel, so cancelling only closes the
 * dialog.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class CardListNoOpCancelListener implements DialogInterface.OnCancelListener {
    final CardListActivity activity;

    CardListNoOpCancelListener(CardListActivity input) {
        activity = input;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
