/*
 * Cancel handler for the mismatched-PIN alert; onCancel is empty, so cancelling just closes the
 * alert.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class PinMismatchCancelListener implements DialogInterface.OnCancelListener {
    final PinChangeClickListener parent;

    PinMismatchCancelListener(PinChangeClickListener input) {
        parent = input;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
