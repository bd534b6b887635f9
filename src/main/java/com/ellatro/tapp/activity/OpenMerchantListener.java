/*
 * Dialog button handler that opens SelectMerchantActivity. The intent is built with the CardEmu
 * instance as its context but started from the card-list activity.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.ellatro.cardemu.CardEmu;

class OpenMerchantListener implements DialogInterface.OnClickListener {
    final CardListActivity activity;

    OpenMerchantListener(CardListActivity input) {
        activity = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(CardEmu.getInstance(), SelectMerchantActivity.class);
        activity.startActivity(intent);
    }
}
