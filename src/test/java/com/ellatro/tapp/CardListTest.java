/*
 * Checks the card list under Robolectric. An account with no cards gets the No Cards alert,
 * Alice's list is fetched again on resume, and a reader command with no active card raises an
 * alert. The after step clears Bob's PIN when a test set it and calls Alice.close, so PINs do not
 * carry into later tests.
 */
package com.ellatro.tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.ellatro.tapp.activity.CardListActivity;
import com.ellatro.tapp.models.CardRegistry;
import com.ellatro.virtualcard.ApduService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CardListTest {
    private JSONObject bob;

    /** Bob, signed in earlier, starts the app and enters his PIN; the stand-in holds no card for him. */
    private CardListActivity launchAsBob() throws Exception {
        bob = StandInServer.start().state.account("bob");
        // The PIN is set on the server's account before launch, so the 1111 typed later matches
        // it.
        bob.put("pin", "1111");
        bob.getJSONObject("access_tokens").put("bob-token", "bob-secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "bob-token").commit();
        CardListActivity list = AppHost.launch();
        // The PIN dialog appears only after the launch settles, so the test waits for it before
        // typing.
        assertTrue(AppHost.runUntil(() -> AppHost.pinDialog() != null));
        AppHost.enterPin(AppHost.pinDialog(), "1111", null);
        return list;
    }

    private static boolean alertShowing(String title) throws Exception {
        // Only the latest alert dialog is checked, so an older alert with the same title does not
        // count.
        return AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @After
    public void restore() throws Exception {
        // bob is set only by launchAsBob, so tests that never use it skip this step.
        if (bob != null)
            bob.put("pin", JSONObject.NULL);
        Alice.close();
    }

    @Test
    public void accountWithoutCardsShowsNoCards() throws Exception {
        CardListActivity list = launchAsBob();
        assertTrue(alertShowing("No Cards"));
        assertEquals(0, list.getListAdapter().getCount());
    }

    /** Back on the list from another screen, the list is fetched again: a balance spent since shows. */
    @Test
    public void comingBackFetchesTheListAgain() throws Exception {
        CardListActivity list = Alice.open();
        JSONObject card = StandInServer.start().state.card("1001");
        try {
            // The server's balance is changed first, so only a fresh fetch can show $21.50.
            card.put("balance", "21.50");
            list.onResume();
            assertTrue(AppHost.runUntil(() -> CardRegistry.findCard(1001) != null && CardRegistry.findCard(1001).getBalanceText().equals("$21.50")));
        } finally {
            // Puts the card back to 25.00 and drops last_balance even when the assert fails, so
            // other tests see the starting card.
            card.put("balance", "25.00").remove("last_balance");
        }
    }

    /** A reader's command while no card is active: ApduService's broadcast reaches the list's alert. */
    @Test
    public void readerWithNoActiveCardRaisesTheAlert() throws Exception {
        launchAsBob();
        assertTrue(alertShowing("No Cards"));
        // Clears any card ApduService holds, so the command finds none.
        ApduService.setVirtualCard(null);
        Robolectric.buildService(ApduService.class).create().get()
                .processCommandApdu(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00}, null);
        assertTrue(alertShowing("There is no card activated"));
    }
}
