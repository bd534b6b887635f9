/*
 * Runnable that rebuilds the card list by calling refreshAdapter on the activity.
 */
package com.ellatro.tapp.activity;

class CardListReloadRunnable implements Runnable {
    final CardListActivity activity;

    CardListReloadRunnable(CardListActivity input) {
        activity = input;
    }

    @Override
    public void run() {
        activity.refreshAdapter();
    }
}
