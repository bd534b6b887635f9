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
            short combo;

            // Find the list position of the given card
            for (combo = 0; (combo < CardRegistry.getCards().size()) && !CardRegistry.getEmuCards().get(combo).getCard().equals(card); combo++) {
            }

            if (combo < CardRegistry.getCards().size()) {
                activity.getListView().smoothScrollToPositionFromTop(combo, 0);
            }

            activity.currentItemView.flipAndReturn();
        }
    }
}
