/*
 * Cancel handler for the wrong-length PIN alert; onCancel is empty, so cancelling just closes the
 * alert.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class PinLengthCancelListener implements DialogInterface.OnCancelListener {
    final PinChangeClickListener parent;

    PinLengthCancelListener(PinChangeClickListener input) {
        parent = input;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
