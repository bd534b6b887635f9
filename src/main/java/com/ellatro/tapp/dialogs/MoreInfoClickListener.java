/*
 * More-info button: flips from back to front with a FlipEndSlideListener, which then slides the
 * card out and opens its details.
 */
package com.ellatro.tapp.dialogs;

import android.view.View;

class MoreInfoClickListener implements View.OnClickListener {

    CardView cardView;

    MoreInfoClickListener(CardView paramCardView) {
        cardView = paramCardView;
    }

    @Override
    public void onClick(View view) {
        cardView.flipCard(cardView.cardBack, cardView.cardFront, new FlipEndSlideListener(MoreInfoClickListener.this), false);
    }
}
