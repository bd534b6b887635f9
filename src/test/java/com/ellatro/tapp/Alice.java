package com.ellatro.tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.ellatro.tapp.activity.CardListActivity;
import com.ellatro.tapp.models.Card;
import com.ellatro.tapp.models.CardArt;
import com.ellatro.tapp.models.CardRegistry;
import com.tapp.R;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;
import standin.StandInServer;

/** Alice coming back to the app: her access token kept from an earlier sign-in, her PIN typed when asked. */
final class Alice {
    static final String PIN = "1234";

    static JSONObject account() throws Exception {
        return StandInServer.start().state.account("alice");
    }

    /** The card list with her cards and their art, after the PIN is asked for and typed. */
    static CardListActivity open() throws Exception {
        JSONObject alice = account();
        synchronized (StandInServer.start().state) {
            alice.getJSONObject("access_tokens").put("tapp-test-token", "tapp-test-secret");
            alice.put("pin", PIN);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", "tapp-test-token").commit();
        CardRegistry.setPin(null);
        CardRegistry.setEmuSession(null);
        CardRegistry.initialize();
        // the phone: its id, and NFC switched on
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        int cards = alice.getJSONArray("cards").length();
        CardListActivity list = AppHost.launch();
        type(PIN);
        assertTrue(AppHost.runUntil(() -> {
            for (CardArt art : CardRegistry.getArts())
                if (!art.isLoaded())
                    return false;
            return CardRegistry.getCards().size() == cards;
        }));
        return list;
    }

    /** The list's first card, 1001 (Corner Coffee, a cache card): its view, whose buttons the user taps. */
    static View firstCard(CardListActivity list) {
        assertEquals(1001, ((Card) list.getListAdapter().getItem(0)).getCardId());
        return list.getListView().getChildAt(0);
    }

    /** Types into the last PIN dialog showing (both fields of a new PIN) and confirms. */
    static void type(String pin) throws Exception {
        // not only the latest dialog: a card's progress dialog may come and go after it
        Dialog[] shown = new Dialog[1];
        assertTrue(AppHost.runUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                shown[0] = d.isShowing() && d.findViewById(R.id.pin) != null ? d : shown[0];
            return shown[0] != null;
        }));
        Dialog dialog = shown[0];
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        if (dialog.findViewById(R.id.pinagain) != null)
            ((EditText) dialog.findViewById(R.id.pinagain)).setText(pin);
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    /** Her account as it was: no PIN, no PIN in the app. */
    static void close() throws Exception {
        account().put("pin", JSONObject.NULL);
        CardRegistry.setPin(null);
    }
}
