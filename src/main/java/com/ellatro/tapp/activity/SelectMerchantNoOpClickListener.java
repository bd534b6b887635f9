/*
 * Click handler for merchant-selection dialog buttons whose onClick is empty, leaving only the
 * dialog's default behavior.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class SelectMerchantNoOpClickListener implements DialogInterface.OnClickListener {
    final SelectMerchantActivity activity;

    SelectMerchantNoOpClickListener(SelectMerchantActivity input) {
        activity = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
