/*
 * Checks that the list's refresh menu item fetches the account again and shows a card added on the
 * server after the first fetch. The test copies card 1001's record into a new card 1901, appends
 * 1901 to Alice's account, and removes both again in finally. Every change to the shared server
 * state is made inside synchronized (state).
 */
package com.ellatro.tapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellatro.tapp.activity.CardListActivity;
import com.ellatro.tapp.models.CardRegistry;
import com.tapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.AppHost;
import standin.StandInServer;
import standin.StandInState;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    @After
    public void close() throws Exception {
        Alice.close();
    }

    /** Refresh from the menu shows a card that the stand-in added to the account since the list was fetched. */
    @Test
    public void menuRefreshShowsACardAddedOnTheStandIn() throws Exception {
        CardListActivity list = Alice.open();
        // Card count before the change. The refresh must raise it by exactly one.
        int held = list.getListAdapter().getCount();
        StandInState state = StandInServer.start().state;
        JSONObject cards = state.data.getJSONObject("cards");
        JSONArray owned = Alice.account().getJSONArray("cards");
        // a card of its own, like 1001, that no other test loads
        synchronized (state) {
            // Copying through toString gives an independent JSON object, so edits to 1901 leave
            // 1001 untouched. Number, access_url and token are replaced so the copy is a card of
            // its own.
            cards.put("1901", new JSONObject(cards.getJSONObject("1001").toString()).put("number", "6039500000001901")
                    .put("access_url", "https://www.cardservice.example/accounts/Card?id=1901").put("token", "card-1901-token"));
            owned.put("1901");
        }
        try {
            list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_cards));
            // AppHost.screen(list) is the failure message, used only if the count never rises.
            assertTrue(AppHost.screen(list), AppHost.runUntil(() -> list.getListAdapter().getCount() == held + 1));
            assertNotNull(CardRegistry.findCard(1901));
        } finally {
            synchronized (state) {
                // Removes the last entry of the account's card list, which is the 1901 appended
                // above.
                owned.remove(owned.length() - 1);
                cards.remove("1901");
            }
        }
    }
}
