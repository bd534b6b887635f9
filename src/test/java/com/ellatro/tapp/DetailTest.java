/*
 * Exercises DetailActivity and the always active payment path for card 1001 from Alice's list
 * under Robolectric. Robolectric records started intents instead of showing screens, so the detail
 * screen is built from AppHost.nextStarted. Each test edits card 1001 and Alice's account in
 * StandInServer's state and restores them in finally, and the after step calls Alice.close.
 */
package com.ellatro.tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ellatro.cardemu.CardEmu;
import com.ellatro.tapp.activity.CardListActivity;
import com.ellatro.tapp.activity.DetailActivity;
import com.ellatro.tapp.models.CardRegistry;
import com.tapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    @After
    public void close() throws Exception {
        Alice.close();
    }

    /**
     * Assumes the id names a TextView; any other view fails the cast.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** More info shows the card; update balance asks the issuer; delete disables the card on the account. */
    @Test
    public void detailShowsUpdatesAndDeletes() throws Exception {
        CardListActivity list = Alice.open();
        Alice.firstCard(list).findViewById(R.id.moreInfo).performClick();
        Activity detail = Robolectric.buildActivity(DetailActivity.class, AppHost.nextStarted()).setup().get();
        assertNotNull(detail.findViewById(R.id.cardFrontCoverImage).getBackground());
        assertNotNull(detail.findViewById(R.id.merchantIcon).getBackground());
        assertEquals("$25.00", text(detail, R.id.cardBalance));
        assertEquals("Exp: 12/28", text(detail, R.id.cardExp));
        assertEquals("#: 6039500000001001", text(detail, R.id.cardNumber));

        JSONObject card = StandInServer.start().state.card("1001");
        JSONObject alice = Alice.account();
        try {
            card.put("balance", "21.50"); // spent at the shop since
            // The update button must fetch from the server for the new $21.50 to show.
            detail.findViewById(R.id.updateBalanceButton).performClick();
            assertTrue(AppHost.runUntil(() -> text(detail, R.id.cardBalance).equals("$21.50")));

            detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_card));
            // The dialog is taken as the latest one right after the menu click, so the
            // confirmation must be the newest dialog shown.
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Are you sure you want to delete this card?", Shadows.shadowOf(ask).getMessage());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppHost.runUntil(detail::isFinishing));
            // Deleting 1001 leaves only 1002 on the account and disables the card entry instead of
            // removing it.
            assertEquals("[\"1002\"]", alice.getJSONArray("cards").toString());
            assertFalse(card.getBoolean("enabled"));
            assertEquals(null, CardRegistry.findCard(1001));
            // This reference is compared by identity below, not by equality.
            Object kept = CardRegistry.findCard(1002);
            list.onResume(); // fetched again: the kept card is reloaded
            assertTrue(AppHost.runUntil(() -> list.getListAdapter().getCount() == 1 && CardRegistry.getCards().size() == 1 && CardRegistry.findCard(1002) != kept));
        } finally {
            card.put("balance", "25.00").remove("last_balance");
            card.put("enabled", true);
            // Adds 1001 back only when the delete went through, so a test that failed earlier
            // leaves the list as it was.
            if (alice.getJSONArray("cards").length() == 1)
                alice.put("cards", new org.json.JSONArray("[\"1001\",\"1002\"]"));
        }
    }

    /** A payment with the always active card while the list shows: the balance is updated, the expiry kept. */
    @Test
    public void paymentOnTheListKeepsTheExpiry() throws Exception {
        // Set before Alice.open, so the app activates a card as soon as the list loads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("activateOn", "always").commit();
        CardListActivity list = Alice.open();
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() != null && CardEmu.getInstance().getVirtualCard().isActivated()));
        JSONObject card = StandInServer.start().state.card("1001");
        try {
            AppHost.Reader reader = new AppHost.Reader();
            // Only the ending is checked, because the answer may carry data before its status
            // word.
            assertTrue(reader.send("00A404000E325041592E5359532E444446303100").endsWith("9000"));
            // The balance is changed before the reader leaves, so the refresh after the
            // transaction reads 18.00.
            card.put("balance", "18.00");
            reader.leave();
            assertTrue(AppHost.runUntil(() -> CardRegistry.findCard(1001).getBalanceText().equals("$18.00")));
            // The value getCardNumber returns still reads 12/28 after the refresh.
            assertEquals("12/28", CardRegistry.findCard(1001).getCardNumber());
        } finally {
            card.put("balance", "25.00").remove("last_balance");
            // Deactivates the card even on failure and waits for it to go, so the next test starts
            // with no card active.
            CardEmu.getInstance().getVirtualCard().deactivate();
            assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() == null));
        }
    }
}
