package com.ellatro.tapp.activity;

import com.ellatro.cardemu.EmulatedCard;
import com.ellatro.tapp.models.CardRegistry;

class DelayedCardRefreshRunnable implements Runnable {
    final CardListActivity activity;
    final EmulatedCard   card;

    DelayedCardRefreshRunnable(CardListActivity input, EmulatedCard emulatedCard) {
        activity = input;
        card = emulatedCard;
    }

    @Override
    public void run() {
        // Read before the wait: a list reload in the meantime ends the emulated card's session.
        String number = card.getVirtualCardNumber();
        try {
            Thread.sleep(15000L);
        }
        catch (InterruptedException interrupt) {
        }

        CardRegistry.findCard(Integer.parseInt(card.getVirtualCardId())).fetchUpdateBalance(number);
    }
}
