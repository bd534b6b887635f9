/*
 * Runnable whose run vibrates three times through Feedback, using the context passed in at
 * construction.
 */
package com.ellatro.tapp.activity;

import android.content.Context;

import com.ellatro.tapp.helpers.Feedback;

class CardListStartRunnable implements Runnable {
    final CardListActivity activity;
    final Context        context;

    CardListStartRunnable(CardListActivity cardListActivity, Context activityContext) {
        activity = cardListActivity;
        context = activityContext;
    }

    @Override
    public void run() {
        Feedback.vibrateThrice(context);
    }
}
