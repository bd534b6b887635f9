package com.ellatro.tapp.activity;

import android.content.Context;

import com.ellatro.tapp.helpers.Feedback;

class CardListVibrateThriceRunnable implements Runnable {
    final CardListActivity activity;
    final Context        context;

    CardListVibrateThriceRunnable(CardListActivity cardListActivity, Context applicationContext) {
        activity = cardListActivity;
        context = applicationContext;
    }

    @Override
    public void run() {
        Feedback.vibrateThrice(context);
    }
}
