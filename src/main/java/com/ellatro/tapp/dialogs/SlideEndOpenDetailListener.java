/*
 * Last step of the more-info sequence: when the slide animation ends, starts DetailActivity with
 * the Card object itself as the "card" extra. Redemption, by contrast, passes only the card id.
 */
package com.ellatro.tapp.dialogs;

import android.content.Intent;
import android.view.animation.Animation;

import com.ellatro.tapp.activity.DetailActivity;

class SlideEndOpenDetailListener implements Animation.AnimationListener {

    private CardView cardView;

    SlideEndOpenDetailListener(CardView paramCardView) {
        cardView = paramCardView;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Intent intent = new Intent(cardView.context, DetailActivity.class);
        // Putting the Card itself in an Intent requires it to be Parcelable or Serializable.
        intent.putExtra("card", cardView.card);
        cardView.context.startActivity(intent);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
