/*
 * Tests cards that answer from cached card data: loading their details, the credentials a stored
 * card needs, answers to readers through ApduService, and the error codes that refusals from the
 * server become. Wallet loads cards and starts VirtualCardBuilder chains with its fixed token,
 * secret and device id. assertRefused and assertAuthRefused check the message of an expected
 * IOException. Tests that change Alice's PIN on StandInServer reset it in finally.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;
import org.junit.Test;

import standin.AppHost;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheCardTest {
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";
    private final Wallet wallet = new Wallet();

    /**
     * Compares the five fields a card shows with the server's record for it.
     */
    private static void assertShows(JSONObject held, VirtualCard card) throws Exception {
        assertEquals(held.getString("number"), card.getVirtualCardNumber());
        assertEquals(held.getString("exp"), card.getVirtualCardExpDate());
        assertEquals(held.getString("brand"), card.getVirtualCardType());
        assertEquals(held.getString("brand_id"), card.getVirtualCardBrandId());
        assertEquals(held.getString("description"), card.getVirtualCardDescription());
    }

    @Test
    public void cardDetailsAreLoaded() throws Exception {
        JSONObject held = Wallet.state().getJSONObject("cards").getJSONObject("1001");
        assertShows(held, wallet.load("1001"));
        // a card's new session ends the one before, so each is read while it is the card's
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer("tapp-consumer-key", "tapp-consumer-secret");
        consumer.setTokenWithSecret(Wallet.TOKEN, Wallet.SECRET);
        assertShows(held, new VirtualCard(RuntimeEnvironment.getApplication(), wallet, "1001", consumer, Wallet.DEVICE));
    }

    @Test
    public void storedCardNeedsItsCredentials() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the agent stores the card, encrypted with the token secret as no PIN was given
        VirtualCard card = wallet.load("1002");
        // With no PIN on the account, the stored 1002 card needs the token secret. A build given
        // no credentials throws AUTH_CREDENTIAL_REQUIRED.
        assertEquals(VirtualCardBuilder.TOKEN_SECRET_OR_ALL, VirtualCardBuilder.whichAuthCredentialsAreRequired("1002", context));
        assertTrue(VirtualCardBuilder.isAnyAuthCredentialRequired("1002", context));
        try {
            VirtualCardBuilder.cardId("1002").context(context).deviceHardwareId(Wallet.DEVICE).virtualCardMessaging(wallet).build();
            fail("built without the token secret");
        } catch (RuntimeException e) {
            assertEquals("AUTH_CREDENTIAL_REQUIRED", e.getMessage());
        }
        // An auth request with no new PIN goes through. Setting 9999 afterwards makes the next
        // request send it.
        card.session.requestAuth(false);
        card.getCredentialSetter().walletPin(new Pin("9999")).set();
        // the new PIN is sent: the account has none, then another
        assertAuthRefused("NO_PIN", card);
        JSONObject alice = standin.StandInServer.start().state.account("alice");
        try {
            // With the account PIN at 1234, 9999 is refused as BAD_PIN.
            alice.put("pin", "1234");
            assertAuthRefused("BAD_PIN", card);
        } finally {
            alice.put("pin", JSONObject.NULL);
        }
    }

    /**
     * Passes only if requestAuth throws an IOException whose message is the given status.
     */
    private static void assertAuthRefused(String status, VirtualCard card) {
        try {
            card.session.requestAuth(false);
            fail("the PIN was taken");
        } catch (IOException e) {
            assertEquals(status, e.getMessage());
        }
    }

    @Test
    public void cacheCardAnswersReaders() throws Exception {
        VirtualCard card = wallet.load("1001");
        card.activate();
        wallet.await(36);
        ApduService.setVirtualCard(card);
        AppHost.Reader reader = new AppHost.Reader();
        // The select's full reply is compared exactly.
        assertEquals("6F12840E325041592E5359532E4444463031A5009000", reader.send(PPSE));
        // a name that differs only in its last byte is not selected
        assertEquals("6A82", reader.send("00A404000E325041592E5359532E444446303200"));
        assertEquals("9F7F04010203049000", reader.send("80CA9F7F00"));
        // Reads the counter and keeps the reply to compare after the next transaction.
        String counter = reader.send("80CA9F3600");
        // A command the card does not handle.
        assertEquals("6D00", reader.send("00B2010C00"));
        reader.leave();
        // the counter's answer is good once: the cache is fetched again after the transaction
        wallet.await(45);
        // The reply is 9F3602, four hex digits, then the status, so characters 6 to 9 hold the
        // counter. For example, a reply of 9F3602000A9000 gives 10, and the next transaction must
        // answer 000B.
        int next = Integer.parseInt(counter.substring(6, 10), 16) + 1;
        reader.send(PPSE);
        assertEquals(String.format("9F3602%04X9000", next), reader.send("80CA9F3600"));
        reader.leave();

        // With the card deactivated and removed from ApduService, a reader command gets 6F00
        // instead of the card's answer.
        card.deactivate();
        ApduService.setVirtualCard(null);
        assertEquals("6F00", reader.send("80CA9F7F00"));
    }

    /**
     * Builds and loads, passing only if load throws an IOException with this message.
     */
    private static void assertRefused(String status, VirtualCardBuilder.IBuild builder) {
        try {
            builder.build().load();
            fail("loaded");
        } catch (IOException e) {
            assertEquals(status, e.getMessage());
        }
    }

    @Test
    public void refusalsAreReported() throws Exception {
        // Refusals checked in turn: an unknown card, a wrong token secret, a wrong agent code
        // hash, and a PIN for an account that has none.
        assertRefused("NO_CARD", wallet.card("9999"));
        assertRefused("BAD_CREDENTIAL", wallet.card("1001").walletTokenSecret("wrong-secret"));
        assertRefused("BAD_HASH", wallet.card("1002").cardAgentCodeHash("0123456789abcdef0123456789abcdef"));
        JSONObject alice = standin.StandInServer.start().state.account("alice");
        Object pin = alice.get("pin");
        try {
            alice.put("pin", JSONObject.NULL);
            assertRefused("NO_PIN", wallet.card("1001").walletPin(new Pin("1234")));
            alice.put("pin", "1234");
            // Building a card with a PIN loads it at once. 1234 matches the account, so only 4321
            // throws BAD_PIN.
            new VirtualCard(RuntimeEnvironment.getApplication(), wallet, "1001", Wallet.TOKEN, new Pin("1234"), Wallet.DEVICE);
            new VirtualCard(RuntimeEnvironment.getApplication(), wallet, "1001", Wallet.TOKEN, new Pin("4321"), Wallet.DEVICE);
            fail("a wrong PIN was taken");
        } catch (IOException e) {
            assertEquals("BAD_PIN", e.getMessage());
        } finally {
            alice.put("pin", pin);
        }
    }
}
