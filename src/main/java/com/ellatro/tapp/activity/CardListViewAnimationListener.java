/*
 * Flips a card view once an animator ends. onAnimationEnd casts the stored view to CardView and
 * calls flip, and the other callbacks do nothing.
 */
package com.ellatro.tapp.activity;

import android.animation.Animator;
import android.view.View;

import com.ellatro.tapp.dialogs.CardView;

class CardListViewAnimationListener implements Animator.AnimatorListener {
    final CardListActivity activity;
    /**
     * Must be a CardView, or the cast at animation end throws ClassCastException.
     */
    final View           view;

    CardListViewAnimationListener(CardListActivity input, View viewInput) {
        activity = input;
        view = viewInput;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        ((CardView)view).flip();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }
}
