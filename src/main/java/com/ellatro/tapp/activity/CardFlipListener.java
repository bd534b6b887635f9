/*
 * Second half of a card flip. When the first animation ends, it shows the front image, hides the
 * back one and rotates the front around the X axis from 90 to 0 degrees, handing the next step to
 * an AddCardAnimationListener. Its other callbacks are empty.
 */
package com.ellatro.tapp.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

class CardFlipListener implements Animator.AnimatorListener {
	final AddCardActivity activity;
	final ImageView frontView;
	final ImageView backView;
	final FrameLayout container;
	
	CardFlipListener (AddCardActivity activity, ImageView frontView, ImageView backView, FrameLayout container) {
		this.activity = activity;
		this.frontView = frontView;
		this.backView = backView;
		this.container = container;
	}
	
	@Override
	public void onAnimationCancel(Animator animation) {
		
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// The front is made visible while it is edge-on at 90 degrees, so it turns into view
		// instead of appearing at once.
		frontView.setVisibility(View.VISIBLE);
		backView.setVisibility(View.GONE);
		ObjectAnimator frontAnim = ObjectAnimator.ofFloat(frontView,
				"rotationX", 90.0f, 0.0f);
		frontAnim.addListener(new AddCardAnimationListener(this));
		frontAnim.start();
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}
}
