/*
 * Posted after the image download attempt, it calls the activity's revealCard on the loader's
 * handler.
 */
package com.ellatro.tapp.activity;

class CardImageReadyRunnable implements Runnable {
    final CardImageLoader task;

    CardImageReadyRunnable(CardImageLoader input) {
        task = input;
    }

    @Override
    public void run() {
        task.activity.revealCard();
    }
}
