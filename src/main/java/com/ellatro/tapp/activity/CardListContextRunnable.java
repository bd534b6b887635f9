/*
 * Runnable whose run gives a long vibration through Feedback, using the context passed in at
 * construction.
 */
package com.ellatro.tapp.activity;

import android.content.Context;

import com.ellatro.tapp.helpers.Feedback;

class CardListContextRunnable implements Runnable {
    final CardListActivity activity;
    final Context        context;

    CardListContextRunnable(CardListActivity cardListActivity, Context activityContext) {
        activity = cardListActivity;
        context = activityContext;
    }

    @Override
    public void run() {
        Feedback.vibrateLong(context);
    }
}
