/*
 * Cancel handler for merchant-selection dialogs whose onCancel is empty, so cancelling only closes
 * the dialog.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class SelectMerchantNoOpCancelListener implements DialogInterface.OnCancelListener {
    final SelectMerchantActivity activity;

    SelectMerchantNoOpCancelListener(SelectMerchantActivity input) {
        activity = input;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
