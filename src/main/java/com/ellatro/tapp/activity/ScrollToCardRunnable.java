/*
 * Scrolls the card list to a given emulated card and flips the current item view back. run does
 * nothing when currentItemView is null.
 */
package com.ellatro.tapp.activity;

import com.ellatro.cardemu.EmulatedCard;
import com.ellatro.tapp.models.CardRegistry;

class ScrollToCardRunnable implements Runnable {
    final CardListActivity activity;
    final EmulatedCard   card;

    ScrollToCardRunnable(CardListActivity input, EmulatedCard emulatedCard) {
        activity = input;
        card = emulatedCard;
    }

    @Override
    public void run() {
        if (activity.currentItemView != null) {
            short position;

            // Find the list position of the given card
            for (position = 0; (position < CardRegistry.getCards().size()) && !CardRegistry.getEmuCards().get(position).getCard().equals(card); position++) {
            }

            // The loop stops at the first match or at the list size. Reaching the size means no
            // match, so there is no scroll, but the flip below still runs.
            if (position < CardRegistry.getCards().size()) {
                activity.getListView().smoothScrollToPositionFromTop(position, 0);
            }

            activity.currentItemView.flipAndReturn();
        }
    }
}
