package com.ellatro.tapp.activity;

class CardListMessageRunnable implements Runnable {
    final CardListActivity activity;

    CardListMessageRunnable(CardListActivity input) {
        activity = input;
    }

    @Override
    public void run() {
        activity.refreshAdapter();
    }
}
