package com.ellatro.tapp.models;

import com.ellatro.tapp.activity.CardListActivity;

/**
 * Once the CardArt objects in the card registry are all loaded,
 * this task refreshes the registered CardListActivity in order to re-render
 * the card data.
 */
final class ActivityRefreshTask implements Runnable
{
	ActivityRefreshTask() {
	}
		
	/**
	 * notifyIfReady posts this only when the activity is non-null. It must also be a
	 * CardListActivity for the cast.
	 */
	@Override
	public void run() {
		((CardListActivity)CardRegistry.activity).refreshAdapter();
	}
}
