/*
 * When the second half of a flip with flipBack set ends, flips the card back from target to
 * source. It passes no listener and flipBack false, so the card returns only once.
 */
package com.ellatro.tapp.dialogs;

import android.animation.Animator;

class FlipBackListener implements Animator.AnimatorListener {

    private FlipAnimationListener parent;

    FlipBackListener(FlipAnimationListener paramParent) {
        parent = paramParent;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Swapping target and source turns the face just shown back out.
        parent.cardView.flipCard(parent.target, parent.source, null, false);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }
}
