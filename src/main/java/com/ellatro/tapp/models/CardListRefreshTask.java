package com.ellatro.tapp.models;

import com.ellatro.tapp.activity.CardListActivity;

/**
 * Once data for a card is updated with a last balance query, the main screen
 * needs to have its adapter (and consequently list view) refreshed. This needs to happen in the GUI
 * thread, so this task is used as the runnable to queue up to accomplish that.
 * 
 */
class CardListRefreshTask implements Runnable {
	
	/**
	 * Held only; run does not read it.
	 */
	final LastBalanceTask balanceTask;
	
	/**
	 * Keeps a reference to the LastBalanceTask that triggered this refresh.
	 * @param balanceTask Last balance task with all card data up to date.
	 */
	CardListRefreshTask(LastBalanceTask balanceTask) {
		this.balanceTask = balanceTask;
	}
	
	/**
	 * CardRegistry must hold a CardListActivity when this runs on the GUI thread. The cast fails
	 * otherwise.
	 */
	@Override
	public void run() {
		((CardListActivity)CardRegistry.getActivity()).refreshAdapter();
	}

}
