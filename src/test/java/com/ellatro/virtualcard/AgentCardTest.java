/*
 * Tests cards whose behavior comes from an agent class served with the card instead of built into
 * the app. Cards are loaded through Wallet, which also reads StandInServer state and returns card
 * messages from await. Commands go either to a soft reader that Wallet builds for a card, or
 * through AppHost.Reader to ApduService once the card is activated and set there. The test that
 * sets a card on ApduService clears it again at the end.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;
import standin.PushService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AgentCardTest {
    /**
     * Hex select command carrying the same identifier the agent card reports from getAids.
     */
    private static final String SELECT = "00A4040009F0424F4F4B4E4F4F4B00";
    private final Wallet wallet = new Wallet();

    @Test
    public void agentIsDownloadedInstalledKeptAndRestored() throws Exception {
        // Drops 1002's saved agent data so the load below has to fetch the agent.
        Wallet.state().getJSONObject("cards").getJSONObject("1002").remove("data");
        VirtualCard card = wallet.load("1002");
        try {
            // The agent class must be missing from the app's class path, proving its code came
            // only with the card.
            Class.forName("com.booknook.card.BookNookAgent");
            fail("the agent is on the app's class path");
        } catch (ClassNotFoundException e) {
            // only in the archive that GetSpec served
        }
        // Loading saved the agent under its class name in the card's data.
        assertTrue(Wallet.state().getJSONObject("cards").getJSONObject("1002").getJSONObject("data").has("com.booknook.card.BookNookAgent"));
        // a soft reader in the app: the agent adds 5 points and saves itself
        assertEquals("00059000", Wallet.transceive(Wallet.softReader(card), "801000000105"));

        // A second load restores the saved agent, so the read answers the 0005 left by the add
        // above.
        VirtualCard again = wallet.load("1002");
        assertEquals("00059000", Wallet.transceive(Wallet.softReader(again), "80200000"));
        // a card whose details carry a behavior runs the SDK's own no-op agent, which registers no AID
        VirtualCard noOp = wallet.load("1004");
        assertEquals("6039500000001004", noOp.getVirtualCardNumber());
        assertNull(noOp.getCategory());
    }

    @Test
    public void agentAnswersReadersWhileActivated() throws Exception {
        VirtualCard card = wallet.load("1002");
        assertEquals("payment", card.getCategory());
        assertEquals("F0424F4F4B4E4F4F4B", Wallet.hex(card.getAids().get(0)));
        assertTrue(card.getAllowSoftTransactions());
        assertFalse(card.getAllowNfcTransactions());
        // The card must be activated and set on ApduService before AppHost.Reader can reach it.
        card.activate();
        wallet.await(36);
        ApduService.setVirtualCard(card);
        AppHost.Reader reader = new AppHost.Reader();
        assertEquals("9000", reader.send(SELECT));
        assertTrue(reader.send("80200000").matches("[0-9A-F]{4}9000"));
        // the agent's ISOException gives the status word
        assertEquals("6D00", reader.send("80990000"));
        reader.leave();

        // Once deactivated, the same select gets a different status. Activating again restores the
        // answers.
        card.deactivate();
        wallet.await(39);
        assertEquals("6F01", reader.send(SELECT));
        // activated again, the card takes the reader's next command
        card.activate();
        wallet.await(36);
        assertEquals("9000", reader.send(SELECT));
        reader.leave();
        // Clears ApduService so later tests start without a card.
        ApduService.setVirtualCard(null);
    }

    @Test
    public void agentAsksForApprovals() throws Exception {
        VirtualCard card = wallet.load("1002");
        SoftPcd pcd = Wallet.softReader(card);
        // Adds points first so the card holds enough for the redeem commands that follow.
        Wallet.transceive(pcd, "80100000010A");
        assertEquals("9000", Wallet.transceive(pcd, "80300500"));
        // The redeem answers at once, then asks the user through a true-or-false approval message.
        // messageApproval sends the answer, and a follow-up message reports the outcome.
        VirtualCardInterface.Message question = wallet.await(24);
        assertEquals("Redeem 5 points?", question.getMessage());
        assertTrue(question.getApprovalData().getApprovalData() instanceof ApprovalData.TrueFalse);
        card.messageApproval(true);
        assertEquals("Redeemed 5 points", wallet.await(24).getMessage());

        assertEquals("9000", Wallet.transceive(pcd, "80300500"));
        wallet.await(24);
        // A declined approval carries a string answer, which the agent puts into its reply.
        ApprovalData.StringData reason = new ApprovalData.StringData((short) 1, (short) 20);
        reason.setAnswer("later");
        card.messageApproval(false, new ApprovalData(reason));
        assertEquals("Declined later", wallet.await(24).getMessage());
    }

    @Test
    public void pushMessagesReachAgentsLoadedOrNot() throws Exception {
        // Only 1002 is loaded when both pushes are sent, so this wallet receives 1002's message.
        // 1003's message waits until a later wallet loads that card.
        wallet.load("1002");
        StandInServer server = StandInServer.start();
        assertTrue(PushService.push(server.state, "1003", "your gift card is ready"));
        assertTrue(PushService.push(server.state, "1002", "double points today"));
        assertEquals("Book Nook: double points today", wallet.await(24).getMessage());

        Wallet later = new Wallet();
        later.load("1003");
        assertEquals("Book Nook: your gift card is ready", later.await(24).getMessage());
    }

    @Test
    public void agentTalksToTheIssuerOverTheRemoteChannel() throws Exception {
        VirtualCard card = wallet.load("1002");
        JSONObject state = Wallet.state().getJSONObject("cards").getJSONObject("1002");
        // The expected answer is the server's balance for 1002 as UTF-8 bytes in hex, followed by
        // the status. The agent gets it from the issuer, not from the card's data.
        String balance = Wallet.hex(state.getString("balance").getBytes(StandardCharsets.UTF_8));
        assertEquals(balance + "9000", Wallet.transceive(Wallet.softReader(card), "80400000"));
    }
}
