/*
 * Runs the first start with no saved token. The launcher shows CardListActivity, which finishes
 * and starts PrepareRequestTokenActivity with the activity to return to and a query naming
 * GetCardList. Building that activity starts a browser intent for the authorize page. The test
 * then fetches the page over the network to check it has a password field.
 */
package com.ellatro.tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ellatro.oauth.PrepareRequestTokenActivity;
import com.ellatro.tapp.activity.CardListActivity;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The launcher shows the card list and, with no credentials, hands over to sign-in in the browser. */
    @Test
    public void startWithoutCredentialsOpensTheAuthorizePage() throws Exception {
        CardListActivity list = AppHost.launch();
        assertNotNull(list.getListView());
        Intent signIn = AppHost.nextStarted();
        assertEquals(PrepareRequestTokenActivity.class.getName(), signIn.getComponent().getClassName());
        // The sign-in is told to come back to the list by its canonical class name.
        assertEquals(CardListActivity.class.getCanonicalName(), signIn.getStringExtra("activity"));
        assertTrue(signIn.getStringExtra("jsonQuery").contains("GetCardList"));
        // The list finishes once it has handed over to sign-in.
        assertTrue(list.isFinishing());

        Robolectric.buildActivity(PrepareRequestTokenActivity.class, signIn).setup();
        Intent browser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String page = browser.getDataString();
        assertTrue(page, page.startsWith("https://www.cardwallet.example/oauth/authorize?oauth_token="));
        // The \A delimiter makes next return the whole page in one piece.
        try (Scanner in = new Scanner(new URL(page).openStream()).useDelimiter("\\A")) {
            assertTrue(in.next().contains("name=\"password\""));
        }
    }
}
