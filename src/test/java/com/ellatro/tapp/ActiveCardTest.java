/*
 * Drives the app under Robolectric with card 1002 set as the always active card while a reader
 * talks to it. The tests check that the agent's approval, choice and string prompts show and
 * return their answers, that a tap scrolls the list to the card, and that a failed command raises
 * a dialog. Each test starts from open, which waits for the card to be activated. close
 * deactivates the card, waits for it to go and puts the card's saved data back, so later tests see
 * it unchanged.
 */
package com.ellatro.tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ellatro.cardemu.CardEmu;
import com.ellatro.tapp.activity.CardListActivity;
import com.tapp.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;
import standin.StandInServer;

/** Alice's agent card 1002, always active, second on the list, while a reader taps the phone. */
@RunWith(RobolectricTestRunner.class)
public class ActiveCardTest {
    private static final String SELECT = "00A4040009F0424F4F4B4E4F4F4B00";
    private JSONObject agentCard;
    private Object saved;
    private CardListActivity list;

    @Before
    public void open() throws Exception {
        agentCard = StandInServer.start().state.card("1002");
        // opt gives null when the card has no data, and putting that null back in close removes
        // the key, which restores the same state.
        saved = agentCard.opt("data");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("activateOn", "always").putString("activeCard", "1002").commit();
        list = Alice.open();
        // runUntil reports whether the condition came true, so a card that never activates fails
        // here instead of inside the tests.
        assertTrue(AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() != null && CardEmu.getInstance().getVirtualCard().isActivated()));
    }

    @After
    public void close() throws Exception {
        // This is guarded because the wait in open may have failed and left no card.
        if (CardEmu.getInstance().getVirtualCard() != null)
            CardEmu.getInstance().getVirtualCard().deactivate();
        AppHost.runUntil(() -> CardEmu.getInstance().getVirtualCard() == null);
        agentCard.put("data", saved);
        Alice.close();
    }

    /** The showing alert dialog with the title (or, with none, the message) given. */
    private static boolean showing(String text) throws Exception {
        // Polls until some shown alert dialog is still showing with the text as its title or
        // message; String.valueOf turns a missing title into "null", which never matches.
        return AppHost.runUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && dialog.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                        || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))))
                    return true;
            return false;
        });
    }

    @Test
    public void agentApprovalShowsOnTheListAndTheAnswerReachesTheAgent() throws Exception {
        AppHost.Reader reader = new AppHost.Reader();
        assertEquals("9000", reader.send(SELECT));
        // The answer to this command is not checked; only the next command must return 9000.
        reader.send("801000000105");
        assertEquals("9000", reader.send("80300500"));
        assertTrue(showing("Redeem 5 points?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(showing("Redeemed 5 points"));
        reader.leave();
    }

    /** The showing dialog that holds the view given, or null. */
    private static Dialog prompt(int view) {
        // The choice and string prompts are found by the view they hold, not by their title.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(view) != null)
                return dialog;
        return null;
    }

    /** The agent's choice and string reach it through the app's dialogs; a too-short string is refused and not approved. */
    @Test
    public void agentChoiceAndStringReachTheAgent() throws Exception {
        AppHost.Reader reader = new AppHost.Reader();
        assertEquals("9000", reader.send(SELECT));
        assertEquals("9000", reader.send("80500000"));
        assertTrue(AppHost.runUntil(() -> prompt(R.id.enumdata) != null));
        ListView choices = (ListView) prompt(R.id.enumdata).findViewById(R.id.enumdata);
        // Clicks the second row, at position 1.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertTrue(showing("Chose Tote bag"));
        assertEquals("9000", reader.send("80600000"));
        assertTrue(AppHost.runUntil(() -> prompt(R.id.stringdata) != null));
        Dialog prompt = prompt(R.id.stringdata);
        ((EditText) prompt.findViewById(R.id.stringdata)).setText("ab");
        prompt.findViewById(R.id.positiveButton).performClick();
        assertTrue(showing("Must enter at least 3 characters"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The refused entry leaves the prompt open for another try.
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.stringdata)).setText("Sam");
        prompt.findViewById(R.id.positiveButton).performClick();
        assertTrue(showing("Noted Sam"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) // the messages come in order: none before Sam's
            if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith("Noted"))
                assertEquals("Noted Sam", String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        reader.leave();
    }

    /** On a screen that shows one card at a time, the reader's tap brings the active card into view. */
    @Test
    @Config(qualifiers = "h250dp")
    public void readerTapScrollsTheListToTheActiveCard() throws Exception {
        ListView view = list.getListView();
        View active = list.getCurrentItemView();
        assertEquals(1, view.getPositionForView(active));
        // The h250dp screen leaves the active card's bottom below the list, so the card starts out
        // of view.
        assertTrue(active.getBottom() > view.getHeight());
        AppHost.Reader reader = new AppHost.Reader();
        assertEquals("9000", reader.send(SELECT));
        assertTrue(AppHost.runUntil(() -> {
            // Advances the main looper by 100 ms on each poll so the list's scroll can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return active.getTop() >= 0 && active.getBottom() <= view.getHeight();
        }));
        reader.leave();
    }

    @Test
    public void failedTransactionShowsItsDialogOnTheList() throws Exception {
        AppHost.Reader reader = new AppHost.Reader();
        assertEquals("9000", reader.send(SELECT));
        // 6985 is SW_CONDITIONS_NOT_SATISFIED in ISO7816.
        assertEquals("6985", reader.send("8030FF00")); // more points than the card holds
        reader.leave();
        assertTrue(showing("There was a problem with the transaction, please try again"));
    }
}
