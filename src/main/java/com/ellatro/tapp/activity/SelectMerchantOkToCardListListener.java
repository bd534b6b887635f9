/*
 * Button handler for a merchant-selection dialog. When clicked, it starts CardListActivity from
 * the activity held by SelectMerchantActivity.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;
import android.content.Intent;

class SelectMerchantOkToCardListListener implements DialogInterface.OnClickListener {
    final SelectMerchantActivity activity;

    SelectMerchantOkToCardListListener(SelectMerchantActivity input) {
        activity = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.activity.startActivity(new Intent(activity.activity, CardListActivity.class));
    }
}
