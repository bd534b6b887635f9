/*
 * Cancel handler for a merchant-selection dialog. It starts CardListActivity from the activity
 * held by SelectMerchantActivity.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;
import android.content.Intent;

class SelectMerchantCancelToCardListListener implements DialogInterface.OnCancelListener {
    final SelectMerchantActivity activity;

    SelectMerchantCancelToCardListListener(SelectMerchantActivity input) {
        activity = input;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.activity.startActivity(new Intent(activity.activity, CardListActivity.class));
    }
}
