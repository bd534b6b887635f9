/*
 * Click handler that CardView attaches to the delete button. It keeps a card view reference but
 * does nothing when clicked.
 */
package com.ellatro.tapp.dialogs;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {

    private CardView cardView;

    NoOpClickListener(CardView paramCardView) {
        cardView = paramCardView;
    }

    @Override
    public void onClick(View view) {
        // no op
    }
}
