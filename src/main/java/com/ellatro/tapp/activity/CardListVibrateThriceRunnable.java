package com.ellatro.tapp.activity;

import android.content.Context;

import com.ellatro.tapp.helpers.Feedback;

class CardListVibrateThriceRunnable implements Runnable {
    final CardListActivity activity;
    final Context        context;

    CardListVibrateThriceRunnable(CardListActivity cardListActivity, Context activityContext) {
        activity = cardListActivity;
        context = activityContext;
    }

    @Override
    public void run() {
        Feedback.vibrateThrice(context);
    }
}
