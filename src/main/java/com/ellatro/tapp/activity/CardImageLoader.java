/*
 * Downloads a card's front image on a background thread and then signals the activity through the
 * given handler. run stores the decoded drawable in AddCardActivity.frontDrawable, or null on any
 * exception. It posts CardImageReadyRunnable in every case, so revealCard runs whether or not the
 * image arrived.
 */
package com.ellatro.tapp.activity;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.InputStream;
import java.net.URL;

class CardImageLoader implements Runnable {
    final AddCardActivity activity;
    final String          cardId;
    final Handler         handler;

    CardImageLoader(AddCardActivity input, String cardIdInput, Handler handlerInput) {
        activity = input;
        cardId = cardIdInput;
        handler = handlerInput;
    }

    @Override
    public void run() {
        try {
            // The card id forms the file name, so id 42 requests ".../42.png".
            URL url = new URL("https://www.vendor.example/app/images/CardFrontCover/" + cardId + ".png");

            InputStream in = url.openStream();
            try {
                activity.frontDrawable = Drawable.createFromStream(in, "src");
            } finally {
                in.close();
            }
        }
        catch (Exception ex) {
            activity.frontDrawable = null;
        }

        handler.post(new CardImageReadyRunnable(this));
    }
}
