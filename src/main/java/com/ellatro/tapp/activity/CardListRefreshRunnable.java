package com.ellatro.tapp.activity;

class CardListRefreshRunnable implements Runnable {
    final CardListActivity activity;

    CardListRefreshRunnable(CardListActivity input) {
        activity = input;
    }

    @Override
    public void run() {
        activity.refreshAdapter();
    }
}
