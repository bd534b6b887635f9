/*
 * Tests the sign-in and PIN prompts that CardListActivity shows on start. keep saves Alice's PIN
 * from the StandInServer account before each test, and restore puts it back afterwards, since the
 * tests set it to null or 1234. The helpers wait through AppHost.runUntil for an alert with a
 * given title or for the card fetch to end, reading titles from the newest alert dialog. AppHost
 * moves intents between the launched activities, including the browser sign-in.
 */
package com.ellatro.tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ellatro.tapp.activity.CardListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Alice's server record, and the PIN it held before the test, which restore puts back.
     */
    private JSONObject alice;
    private Object alicePin;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Title of the newest alert dialog, whether or not it is still showing.
     */
    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Waits until the newest alert is showing with exactly this title.
     */
    private static boolean alertShowing(String title) throws Exception {
        return AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && title.equals(alertTitle()));
    }

    /** The fetch ends with the account's cards, or the No Cards dialog where none loads. */
    private static boolean fetchEnded(CardListActivity list) throws Exception {
        // Ends when the list holds any card or the newest alert is titled No Cards.
        return AppHost.runUntil(() -> list.getListAdapter().getCount() > 0 || alertTitle().equals("No Cards"));
    }

    @Before
    public void keep() throws Exception {
        alice = StandInServer.start().state.account("alice");
        alicePin = alice.get("pin");
    }

    @After
    public void restore() throws Exception {
        alice.put("pin", alicePin);
    }

    /** Sign-in on the authorize page brings the list back, which asks for a new PIN twice and then fetches the cards with it. */
    @Test
    public void signInThenSetThePin() throws Exception {
        // With no PIN on the account, the list asks for a new one after sign-in.
        alice.put("pin", JSONObject.NULL);
        // The launch starts sign-in, and delivering that intent starts the authorize page. signIn
        // submits the page and returns the intent back to the app, and delivering it relaunches
        // the list with auth set.
        AppHost.launch();
        AppHost.deliver(AppHost.nextStarted());
        Intent back = AppHost.signIn(AppHost.nextStarted(), "alice", "alice-pw");
        AppHost.deliver(back);
        Intent relaunch = AppHost.nextStarted();
        assertTrue(relaunch.getBooleanExtra("auth", false));
        CardListActivity list = (CardListActivity) AppHost.deliver(relaunch);

        AppHost.runUntil(() -> AppHost.pinDialog() != null);
        Dialog prompt = AppHost.pinDialog();
        // Three bad pairs each give their own alert while the prompt stays open: a mismatch, three
        // digits, and letters.
        AppHost.enterPin(prompt, "1234", "4321");
        assertEquals("PINs Don't Match", alertTitle());
        AppHost.enterPin(prompt, "123", "123");
        assertEquals("PIN Must Be 4 Numbers", alertTitle());
        AppHost.enterPin(prompt, "12ab", "12ab");
        assertEquals("Invalid Pin", alertTitle());
        assertTrue(prompt.isShowing());
        AppHost.enterPin(prompt, "1234", "1234");
        // The right pair sets the account PIN to 1234 and yields a token that the account's
        // access_tokens holds.
        assertTrue(AppHost.runUntil(() -> prefs().getString("token", null) != null));
        assertEquals("1234", alice.getString("pin"));
        assertTrue(alice.getJSONObject("access_tokens").has(prefs().getString("token", null)));
        assertTrue(fetchEnded(list));
        assertTrue(!list.isFinishing());
    }

    /** The next start asks for the PIN; the stand-in refuses a wrong one and the retry asks again. */
    @Test
    public void nextStartAsksForThePin() throws Exception {
        // A saved token plus an account PIN, so the start asks only for the PIN.
        alice.put("pin", "1234");
        alice.getJSONObject("access_tokens").put("next-start-token", "next-start-secret");
        prefs().edit().putString("token", "next-start-token").commit();
        CardListActivity list = AppHost.launch();

        assertTrue(AppHost.runUntil(() -> AppHost.pinDialog() != null));
        // A single entry is enough here, so the second value is null.
        AppHost.enterPin(AppHost.pinDialog(), "9999", null);
        assertTrue(alertShowing("Incorrect Pin"));
        // Accepting the Incorrect Pin alert brings the prompt back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.pinDialog() != null));
        AppHost.enterPin(AppHost.pinDialog(), "1234", null);
        assertTrue(fetchEnded(list));
        // The saved token is kept once the right PIN is given.
        assertEquals("next-start-token", prefs().getString("token", null));
        assertNotNull(list.getListView());
    }
}
