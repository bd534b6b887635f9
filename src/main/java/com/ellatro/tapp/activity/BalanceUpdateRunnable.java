/*
 * Runs after a balance fetch. It refreshes the adapter of the registered card list activity and
 * writes the card's formatted balance into the currentBalance view of the redemption screen.
 */
package com.ellatro.tapp.activity;

import android.widget.TextView;

import com.ellatro.tapp.models.CardRegistry;
import com.tapp.R;

class BalanceUpdateRunnable implements Runnable {
	final BalanceFetchRunnable owner;

	BalanceUpdateRunnable(BalanceFetchRunnable balanceFetchRunnable) {
		this.owner = balanceFetchRunnable;
	}

	@Override
	public void run() {
		((CardListActivity) CardRegistry.getActivity()).refreshAdapter();
		TextView balanceView = (TextView) owner.owner.activity
				.findViewById(R.id.currentBalance);
		balanceView.setText(owner.owner.activity.card.getBalanceText());
	}
}
