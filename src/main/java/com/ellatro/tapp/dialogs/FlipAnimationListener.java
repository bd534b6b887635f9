/*
 * Finishes a card flip. When the first half started by flipCard turns source edge-on,
 * onAnimationEnd swaps the visible face and turns target from 90 to 0 degrees over 150 ms. At most
 * one follow-up is chained onto that second half: either the caller's end listener, or a
 * FlipBackListener that flips the card back.
 */
package com.ellatro.tapp.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.ellatro.tapp.activity.CardListActivity;

class FlipAnimationListener implements Animator.AnimatorListener {

    CardView cardView;
    /**
     * target and source are package-private so FlipBackListener can flip the same pair in reverse.
     */
    View target;
    View source;
    private Animator.AnimatorListener endListener;
    boolean flipBack;

    FlipAnimationListener(CardView paramCardView, View paramTarget, View paramSource, Animator.AnimatorListener paramEndListener, boolean paramFlipBack) {
        super();

        cardView = paramCardView;
        target = paramTarget;
        source = paramSource;
        endListener = paramEndListener;
        flipBack = paramFlipBack;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The swap happens while source is edge-on, so the change is not visible.
        target.setVisibility(View.VISIBLE);
        source.setVisibility(View.GONE);
        ObjectAnimator secondHalf = ObjectAnimator.ofFloat(target, "rotationX", 90, 0);
        secondHalf.setDuration(150);
        // A caller's listener takes priority over flipBack. The activity's shared listener is
        // cleared so it is used only once.
        if (endListener != null) {
            secondHalf.addListener(endListener);
            ((CardListActivity)cardView.context).animationListener = null;
        } else if (flipBack) {
            secondHalf.addListener(new FlipBackListener(FlipAnimationListener.this));
        }
        secondHalf.start();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }
}
