/*
 * Ends the add-card flow when the view animation finishes. The container is hidden, a
 * CardListActivity intent carrying command "refresh" is started, and the current activity is
 * finished.
 */
package com.ellatro.tapp.activity;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;

class RefreshAfterAnimationListener implements Animation.AnimationListener {
    final AddCardAnimationListener parent;

    RefreshAfterAnimationListener(AddCardAnimationListener input) {
        parent = input;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        parent.host.container.setVisibility(View.GONE);

        Intent intent = new Intent(parent.host.activity, CardListActivity.class);

        intent.putExtra("command", "refresh");

        parent.host.activity.startActivity(intent);
        // Finishing after the start removes this screen from the back stack, so back does not
        // return to it.
        parent.host.activity.finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
