/*
 * Continues the flip that MoreInfoClickListener starts. When its second half ends, the whole card
 * view plays the slide_right view animation. SlideEndOpenDetailListener then opens the detail
 * screen once that slide finishes.
 */
package com.ellatro.tapp.dialogs;

import android.animation.Animator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tapp.R;

class FlipEndSlideListener implements Animator.AnimatorListener {

    private MoreInfoClickListener parent;

    FlipEndSlideListener(MoreInfoClickListener paramParent) {
        parent = paramParent;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The animation is loaded fresh from the card view's context on each call.
        Animation animation = AnimationUtils.loadAnimation(parent.cardView.context, R.anim.slide_right);
        animation.setAnimationListener(new SlideEndOpenDetailListener(parent.cardView));
        parent.cardView.startAnimation(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }
}
