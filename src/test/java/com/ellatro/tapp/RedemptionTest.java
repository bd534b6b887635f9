/*
 * Robolectric tests of the redeem flow from the card list. The redeem helper clicks a row's Redeem
 * button, builds the RedemptionActivity that the click started, and waits until CardEmu holds an
 * activated virtual card. A reader driven through AppHost.Reader then talks to that card. Each
 * test signs in through Alice.open, and the @After hook calls Alice.close. The tests read or write
 * the activeCard and activateOn keys of the default preferences. Card records live in the
 * StandInServer state, so a test that edits one restores it in a finally block. Anything done in
 * the background is awaited with AppHost.runUntil instead of being checked at once.
 */
package com.ellatro.tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ellatro.cardemu.CardEmu;
import com.ellatro.oauth.PrepareRequestTokenActivity;
import com.ellatro.tapp.activity.CardListActivity;
import com.ellatro.tapp.activity.RedemptionActivity;
import com.ellatro.tapp.models.CardRegistry;
import com.ellatro.virtualcard.ApduService;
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
public class RedemptionTest {
    /**
     * Hex command the reader sends first. The first test checks only the last four digits of the
     * reply. The second test sends it when no card is active.
     */
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";
    /**
     * The app's default preferences, where activeCard, activateOn and token are kept. Tests read
     * them directly after UI actions.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Runs after every test, passed or failed, so Alice.close always undoes what Alice.open set
     * up.
     */
    @After
    public void close() throws Exception {
        Alice.close();
    }

    /**
     * Clicks Redeem on a row, builds the screen from the intent that click started, and blocks
     * until the emulated card is activated. Callers therefore get a screen whose card is ready for
     * a reader. The position counts child views of the list, so 0 and 1 are the first two rows.
     */
    private static Activity redeem(CardListActivity list, int position) throws Exception {
        list.getListView().getChildAt(position).findViewById(R.id.redeem).performClick();
        Activity redeem = Robolectric.buildActivity(RedemptionActivity.class, AppHost.nextStarted()).setup().get();
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() != null && CardEmu.getInstance().getVirtualCard().isActivated()));
        return redeem;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts dialogs that are still showing with exactly this title. getShownDialogs also keeps
     * dismissed dialogs, which is why isShowing is checked. String.valueOf turns a null title into
     * "null", so it never matches.
     */
    private static int shown(String title) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            count += dialog.isShowing() && title.equals(String.valueOf(Shadows.shadowOf(dialog).getTitle())) ? 1 : 0;
        return count;
    }

    /** Redeem activates the card, a reader pays with it, the screen closes and shows the issuer's new balance. */
    @Test
    public void aReaderPaysWithTheRedeemedCard() throws Exception {
        CardListActivity list = Alice.open();
        Activity redeem = redeem(list, 0);
        // Redeeming the first row records its id as the active card.
        assertEquals("1001", prefs.getString("activeCard", null));
        assertEquals("Corner Coffee", text(redeem, R.id.merchantName));
        assertEquals("6039500000001001", text(redeem, R.id.barcode));
        assertEquals("$25.00", text(redeem, R.id.currentBalance));
        assertNotNull(redeem.findViewById(R.id.merchantIcon).getBackground());

        // Server record of card 1001. Setting its balance to 20.00 below is how the issuer's
        // balance after the payment is produced. The finally block puts back 25.00 and drops
        // last_balance so other tests see the original card.
        JSONObject card = StandInServer.start().state.card("1001");
        try {
            AppHost.Reader reader = new AppHost.Reader();
            assertTrue(reader.send(PPSE).endsWith("9000"));
            assertEquals("9F7F04010203049000", reader.send("80CA9F7F00"));
            card.put("balance", "20.00");
            // Leaving the field ends the transaction, and the screen is expected to finish on its
            // own.
            reader.leave();
            assertTrue(AppHost.runUntil(redeem::isFinishing));
            // Keeps the current registry object so the later wait can tell that onResume replaced
            // it with a freshly loaded one.
            Object paid = CardRegistry.findCard(1001);
            list.onResume(); // back on top, the list loads its cards again
            assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() == null && CardRegistry.findCard(1001) != paid));
            // The screen's balance follows the reloaded card, going from $25.00 to the $20.00 set
            // on the server.
            assertTrue(AppHost.runUntil(() -> text(redeem, R.id.currentBalance).equals("$20.00")));
        } finally {
            card.put("balance", "25.00").remove("last_balance");
        }
    }

    /** A failed transaction keeps the screen with its alert; Done deactivates, and the screen hears a reader finding no card. */
    @Test
    public void failureDoneAndNoCard() throws Exception {
        CardListActivity list = Alice.open();
        RedemptionActivity redeem = (RedemptionActivity) redeem(list, 1);
        AppHost.Reader reader = new AppHost.Reader();
        // Selects row 1's card by its own identifier. The next command asks for more than the card
        // holds and is refused.
        assertEquals("9000", reader.send("00A4040009F0424F4F4B4E4F4F4B"));
        assertEquals("6985", reader.send("8030FF00")); // more points than the card holds
        reader.leave();
        // Waits for the error alert and for the card to leave its transacting state. The screen
        // must stay open so the alert is seen.
        assertTrue(AppHost.runUntil(() -> shown("There was a problem with the transaction, please try again") == 1
                && !CardEmu.getInstance().getVirtualCard().isTransacting()));
        assertFalse(redeem.isFinishing());

        // Done is called directly with a null view and deactivates the card.
        redeem.doneClicked(null);
        // the card is cleared on its message thread, and ApduService lets it go only after saving that
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() == null && ApduService.getVirtualCard() == null));
        // With no card active, this command makes the list and the still-open redemption screen
        // each show a no-card alert, hence the expected count of 2.
        reader.send(PPSE);
        // on the list and on the redemption screen
        assertTrue(AppHost.runUntil(() -> shown("There is no card activated") == 2));

        // In always mode, Done leaves a card activated. The test deactivates it itself so the next
        // test starts with no active card.
        prefs.edit().putString("activateOn", "always").commit();
        ((RedemptionActivity) redeem(list, 1)).doneClicked(null);
        // Fixed wait for the card's background work before the check. runUntil with an always-true
        // condition is called only for what it runs before returning, and its result is ignored.
        Thread.sleep(2000);
        AppHost.runUntil(() -> true);
        assertTrue(CardEmu.getInstance().getVirtualCard().isActivated());
        CardEmu.getInstance().getVirtualCard().deactivate();
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() == null));
    }

    /** A redeem for a card that is not on the list closes the screen. */
    @Test
    public void redeemOfACardNotOnTheListCloses() throws Exception {
        // Signs in so the list holds cards, then opens the screen directly for card 1003, which
        // the list lacks. create alone must leave the screen finishing.
        Alice.open();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RedemptionActivity.class).putExtra("card", 1003);
        assertTrue(Robolectric.buildActivity(RedemptionActivity.class, intent).create().get().isFinishing());
    }

    /** With activation on PIN, Redeem asks it first; three wrong PINs in a row end the sign-in. */
    @Test
    public void pinModeAsksThePinFirst() throws Exception {
        CardListActivity list = Alice.open();
        // PIN mode makes Redeem show a PIN prompt instead of starting the screen at once.
        prefs.edit().putString("activateOn", "pin").commit();
        Alice.firstCard(list).findViewById(R.id.redeem).performClick();
        Alice.type("9999");
        assertEquals(1, shown("Invalid PIN"));
        // A wrong PIN starts nothing.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Alice.firstCard(list).findViewById(R.id.redeem).performClick();
        Alice.type(Alice.PIN);
        assertEquals(RedemptionActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());

        // The correct PIN just before this loop means these three wrong ones are the run that ends
        // the sign-in. Afterwards the token is gone and a refresh sends the user to sign in again.
        for (int i = 0; i < 3; i++) {
            Alice.firstCard(list).findViewById(R.id.redeem).performClick();
            Alice.type("9999");
        }
        assertNull(prefs.getString("token", null));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_cards));
        assertEquals(PrepareRequestTokenActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
