/*
 * Chains two animations at the end of a card flip. When the animator finishes, it loads the
 * add-card view animation and plays it on the host's container. RefreshAfterAnimationListener then
 * handles what follows.
 */
package com.ellatro.tapp.activity;

import android.animation.Animator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tapp.R;

class AddCardAnimationListener implements Animator.AnimatorListener {
    /**
     * Supplies both the activity used to load the animation resource and the container view that
     * gets animated.
     */
    final CardFlipListener host;

    AddCardAnimationListener(CardFlipListener input) {
        host = input;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        Animation animation;

        animation = AnimationUtils.loadAnimation(host.activity, R.anim.add_card_animation);
        animation.setAnimationListener(new RefreshAfterAnimationListener(this));
        host.container.startAnimation(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
