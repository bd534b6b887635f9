/*
 * Ok-button handler for the mismatched-PIN alert; onClick is empty, so the button only closes the
 * alert.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class PinMismatchOkListener implements DialogInterface.OnClickListener {
    final PinChangeClickListener parent;

    PinMismatchOkListener(PinChangeClickListener input) {
        parent = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
