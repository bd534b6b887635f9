package com.ellatro.tapp.models;

import com.ellatro.tapp.activity.CardListActivity;

/**
 * Once data for a card is updated with an up to date balance query, the main screen
 * needs to have its adapter (and consequently list view) refreshed. This needs to happen in the GUI
 * thread, so this task is used as the runnable to queue up to accomplish that.
 * 
 */
class UpdateRefreshTask implements Runnable
{	
	/**
	 * Held only; run does not read it.
	 */
	final UpdateBalanceTask balanceTask;
	
	/**
	 * Keeps a reference to the UpdateBalanceTask that triggered this refresh.
	 * @param balanceTask Update balance task with all card data up to date.
	 */
	UpdateRefreshTask(UpdateBalanceTask balanceTask) {
		this.balanceTask = balanceTask;
	}
	
	/**
	 * Requires the registry activity to be a CardListActivity at the time the GUI thread runs
	 * this.
	 */
	@Override
	public void run() {
			((CardListActivity)CardRegistry.getActivity()).refreshAdapter();
	}

}
