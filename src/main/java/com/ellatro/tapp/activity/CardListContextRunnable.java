package com.ellatro.tapp.activity;

import android.content.Context;

import com.ellatro.tapp.helpers.Feedback;

class CardListContextRunnable implements Runnable {
    final CardListActivity activity;
    final Context        context;

    CardListContextRunnable(CardListActivity cardListActivity, Context applicationContext) {
        activity = cardListActivity;
        context = applicationContext;
    }

    @Override
    public void run() {
        Feedback.vibrateLong(context);
    }
}
