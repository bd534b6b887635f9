package com.ellatro.tapp.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapp.R;

/**
 * Opened by the add-card callback (x-payflow://card_added_tapp?cardId=...): fetches the new card's
 * front, flips the card over to it and animates it away, then the card list refreshes.
 */
public class AddCardActivity extends Activity {
    /**
     * Written by CardImageLoader's thread; null when the image could not be fetched.
     */
    Drawable frontDrawable = null;

    private FrameLayout container;
    private ImageView frontView;
    private ImageView backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_card);
        container = (FrameLayout) findViewById(R.id.addCardContainer);
        frontView = (ImageView) findViewById(R.id.addCardFront);
        backView = (ImageView) findViewById(R.id.addCardBack);
        Uri data = getIntent().getData();
        String cardId = data != null ? data.getQueryParameter("cardId") : null;
        new Thread(new CardImageLoader(this, cardId, new Handler())).start();
    }

    void revealCard() {
        if (frontDrawable != null) {
            frontView.setBackground(frontDrawable);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(backView, "rotationX", 0, -90);
        animator.addListener(new CardFlipListener(this, frontView, backView, container));
        animator.start();
    }
}
