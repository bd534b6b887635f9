package com.ellatro.tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;

import com.ellatro.tapp.activity.AddCardActivity;
import com.ellatro.tapp.activity.CardListActivity;
import com.ellatro.tapp.activity.SelectMerchantActivity;
import com.ellatro.tapp.models.CardRegistry;
import com.ellatro.tapp.models.ImageItem;
import com.ellatro.virtualcard.Pin;
import com.tapp.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddCardTest {
    /** The PIN lives on in the app's registry: the next test's user has not set one. */
    @After
    public void forgetPin() {
        CardRegistry.setPin(null);
    }

    /** A signed-in user with no cards adds one: No Cards, merchants, acquire page, add-card screen, the card in the list. */
    @Test
    public void addACardFromTheMerchantsList() throws Exception {
        // carol, an account of her own (other tests count alice's and bob's cards), signed in on this phone
        StandInServer server = StandInServer.start();
        synchronized (server.state) {
            server.state.data.getJSONArray("accounts").put(new JSONObject().put("user", "carol").put("password", "carol-pw").put("pin", "2468")
                    .put("access_tokens", new JSONObject().put("carol-token", "carol-secret")).put("cards", new JSONArray()));
        }
        // the device's id, which a phone has and Robolectric leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-carol");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "carol-token").commit();
        CardRegistry.setPin(new Pin("2468"));
        CardRegistry.setAutoRefresh(true); // as in a new process: an earlier list of no cards turned it off
        ActivityController<CardListActivity> list = Robolectric.buildActivity(CardListActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        // the progress dialog is an AlertDialog too: wait for the one that says No Cards
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.screen(null).contains("No Cards")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SelectMerchantActivity merchants = Robolectric.buildActivity(SelectMerchantActivity.class, AppHost.nextStarted()).setup().get();
        assertTrue(AppHost.runUntil(() -> {
            ListAdapter rows = merchants.getListAdapter();
            return rows != null && rows.getCount() == 2 && ((ImageItem) rows.getItem(0)).getImage() != null;
        }));
        assertTrue(AppHost.screen(merchants).contains("Corner Coffee\n  Book Nook"));

        // the browser opens the acquire page, follows its redirect and hands the callback to the app
        shadowOf(merchants.getListView()).performItemClick(0);
        String page = AppHost.nextStarted().getDataString();
        assertTrue(page, page.matches("https://www.vendor.example/app/AcquireCard\\?merchant=CC&USERAPP=[-0-9a-f]+&CALLBACK=x-payflow%3A%2F%2Fcard_added_tapp"));
        HttpURLConnection acquire = (HttpURLConnection) new URL(page).openConnection();
        acquire.setInstanceFollowRedirects(false);
        assertEquals(302, acquire.getResponseCode());
        String cardId = server.state.account("carol").getJSONArray("cards").getString(0);
        assertEquals("x-payflow://card_added_tapp?cardId=" + cardId, acquire.getHeaderField("Location"));
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(acquire.getHeaderField("Location")))).setup().get();

        Intent[] refresh = new Intent[1];
        assertTrue(AppHost.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (refresh[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        }));
        assertNotNull(add.findViewById(R.id.addCardFront).getBackground());
        assertTrue(add.isFinishing());
        assertEquals("refresh", refresh[0].getStringExtra("command"));
        // Android gives the refresh to the list under the add-card screen only when the list is single task
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(refresh[0].getComponent(), 0);
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
            list.newIntent(refresh[0]);
        else
            list = Robolectric.buildActivity(CardListActivity.class, refresh[0]).setup();
        assertTrue(AppHost.runUntil(() -> CardRegistry.getCards().size() == 1));
        assertEquals(Integer.parseInt(cardId), CardRegistry.getCards().get(0).getCardId());
        assertTrue(AppHost.screen(list.get()).contains("$25.00"));
        shadowOf(list.get()).clickMenuItem(R.id.menu_add_card);
        assertEquals(SelectMerchantActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
