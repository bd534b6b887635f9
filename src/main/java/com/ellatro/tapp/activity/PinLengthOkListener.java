/*
 * Ok-button handler for the wrong-length PIN alert; onClick is empty, so the button only closes
 * the alert.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class PinLengthOkListener implements DialogInterface.OnClickListener {
    final PinChangeClickListener parent;

    PinLengthOkListener(PinChangeClickListener input) {
        parent = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
