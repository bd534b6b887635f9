package com.ellatro.tapp.activity;

import android.graphics.drawable.Drawable;
import android.os.Handler;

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
            URL url = new URL("https://www.vendor.example/app/images/CardFrontCover/" + cardId + ".png");

            activity.frontDrawable = Drawable.createFromStream(url.openStream(), "src");
        }
        catch (Exception ex) {
            activity.frontDrawable = null;
        }

        handler.post(new CardImageReadyRunnable(this));
    }
}
