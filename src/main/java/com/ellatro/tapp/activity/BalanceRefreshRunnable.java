package com.ellatro.tapp.activity;

import com.ellatro.cardemu.EmulatedCard;

class BalanceRefreshRunnable implements Runnable {
	final RedemptionActivity activity;
	final EmulatedCard card;

	BalanceRefreshRunnable(RedemptionActivity activity, EmulatedCard card) {
		this.activity = activity;
		this.card = card;
	}

	@Override
	public void run() {
		// Read before the wait: a list reload in the meantime ends the emulated card's session.
		String number = card.getVirtualCardNumber();
		try {
			Thread.sleep(15000);
		} catch (InterruptedException e) {
		}

		activity.card.setVirtualCardNumber(number);

		BalanceFetchRunnable fetch = new BalanceFetchRunnable(this);
		new Thread(fetch).start();
	}
}
