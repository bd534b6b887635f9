/*
 * Exercises the settings screen opened from the card list menu. It covers the activation-mode
 * buttons, which store activateOn in the default preferences and activate or release the emulated
 * card through CardEmu. It also covers the change-PIN flow and the account link. The settings
 * helper signs in with Alice.open, selects the menu item and builds SettingsActivity from the
 * started intent, and @After calls Alice.close.
 */
package com.ellatro.tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ellatro.cardemu.CardEmu;
import com.ellatro.cardemu.EmulatedCard;
import com.ellatro.tapp.activity.SettingsActivity;
import com.tapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void close() throws Exception {
        Alice.close();
    }

    /** Settings, opened from the list's menu. */
    private static Activity settings() throws Exception {
        // Opening settings goes through the list's menu, so the sign-in done by Alice.open comes
        // first.
        Alice.open().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        return Robolectric.buildActivity(SettingsActivity.class, AppHost.nextStarted()).setup().get();
    }

    /** The activation modes, kept in the preferences; a new PIN through SetPin; the account page. */
    @Test
    public void modesPinAndAccount() throws Exception {
        Activity settings = settings();
        // Touch is the mode found after sign-in.
        assertEquals("touch", prefs.getString("activateOn", null));

        // Always mode activates a card at once, here card 1001.
        settings.findViewById(R.id.activate_always).performClick();
        assertEquals("always", prefs.getString("activateOn", null));
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() != null && CardEmu.getInstance().getVirtualCard().isActivated()));
        assertEquals("1001", CardEmu.getInstance().getVirtualCard().getVirtualCardId());
        settings.findViewById(R.id.activate_on_pin).performClick();
        assertEquals("pin", prefs.getString("activateOn", null));
        // PIN mode releases the card that always mode activated.
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() == null));
        // Leaving PIN mode needs the PIN. The setting stays pin until Alice.type enters the right
        // one.
        settings.findViewById(R.id.activate_on_touch).performClick();
        assertEquals("pin", prefs.getString("activateOn", null));
        Alice.type(Alice.PIN);
        assertEquals("touch", prefs.getString("activateOn", null));

        ((SettingsActivity) settings).sendChangePinClicked(null);
        // Change PIN first asks the current PIN, then the new one. The test waits until both
        // Alice's server record and CardEmu's local Pin accept 5678.
        Alice.type(Alice.PIN);
        Alice.type("5678"); // the new PIN, twice
        JSONObject alice = Alice.account();
        assertTrue(AppHost.runUntil(() -> alice.optString("pin").equals("5678")));
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getPin().validatePin("5678")));

        ((SettingsActivity) settings).sendEllaTroClicked(null);
        // The account link opens a view intent for the account page and closes settings.
        Intent browser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.cardwallet.example/accounts/Account", browser.getDataString());
        assertTrue(settings.isFinishing());
    }

    /** Always active keeps the card last redeemed active, not the first on the list. */
    @Test
    public void alwaysActivatesTheActiveCard() throws Exception {
        // Set before settings opens, so always mode picks 1002 rather than the list's first card.
        prefs.edit().putString("activeCard", "1002").commit();
        settings().findViewById(R.id.activate_always).performClick();
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() != null && CardEmu.getInstance().getVirtualCard().isActivated()));
        assertEquals("1002", CardEmu.getInstance().getVirtualCard().getVirtualCardId());
        // a reload of the list keeps the card active, through its reloaded object
        EmulatedCard before = CardEmu.getInstance().getVirtualCard();
        CardEmu.getInstance().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_cards));
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() != null && CardEmu.getInstance().getVirtualCard() != before && CardEmu.getInstance().getVirtualCard().isActivated()));
        // Deactivates the card so no activated card is left for later tests.
        CardEmu.getInstance().getVirtualCard().deactivate();
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() == null));
    }
}
