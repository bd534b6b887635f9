/*
 * Runs after a balance fetch. It refreshes the card list's adapter through the registry's current
 * activity and writes the card's balance text into the detail screen's balance view.
 */
package com.ellatro.tapp.activity;

import android.widget.TextView;

import com.ellatro.tapp.models.CardRegistry;
import com.tapp.R;

class CardBalanceUpdater implements Runnable {
    final CardBalanceFetcher parent;

    CardBalanceUpdater(CardBalanceFetcher input) {
        parent = input;
    }

    @Override
    public void run() {
        ((CardListActivity)CardRegistry.getActivity()).refreshAdapter();

        ((TextView)parent.activity.findViewById(R.id.cardBalance)).setText(parent.activity.card.getBalanceText());
    }
}
