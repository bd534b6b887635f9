/*
 * Redeem button. It reads the "activateOn" default preference. When the value is "pin", it shows a
 * PinPrompt whose result comes back through the CardView's PinCallback methods. For any other
 * value, or none, it starts RedemptionActivity directly with the card id.
 */
package com.ellatro.tapp.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.ellatro.cardemu.CardEmu;
import com.ellatro.tapp.activity.RedemptionActivity;
import com.ellatro.tapp.helpers.PinPrompt;

class RedeemClickListener implements View.OnClickListener {

    private CardView cardView;

    RedeemClickListener(CardView paramCardView) {
        cardView = paramCardView;
    }

    @Override
    public void onClick(View view) {
        // The preferences are read through the CardEmu instance, not through the view's context.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CardEmu.getInstance());
        String activateOn = sharedPref.getString("activateOn", null);

        // A missing preference is handled the same as any value other than "pin".
        if (activateOn != null && activateOn.equals("pin")) {
            new PinPrompt(cardView.activity, cardView).showPinPrompt();
        } else {
            Intent intent = new Intent(cardView.context, RedemptionActivity.class);
            intent.putExtra("card", cardView.card.getCardId());
            cardView.context.startActivity(intent);
        }
    }
}
