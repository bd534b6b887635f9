/*
 * Stands in for a card issuer's agent: the code that the card service serves from GetSpec for
 * an agent card (Book Nook loyalty card, 1002 in stubs/standin.json). The build compiles it
 * against the SDK into target/agent.jar, which is not on the app's class path. It keeps the
 * card's loyalty points and answers a reader's commands from them:
 *   SELECT (its AID)       9000
 *   80 10 00 00 01 nn      adds nn points, saves the agent (card service and phone); the points
 *   80 20 00 00            the points (2 bytes)
 *   80 30 nn 00            asks the holder to approve redeeming nn points (postMessage); more
 *                          points than the card holds fail the transaction
 *   80 40 00 00            the card's balance, asked from the issuer over the remote channel
 *   80 50 00 00            asks the holder to choose a reward (Enum); posts "Chose <choice>"
 *   80 60 00 00            asks the holder for a dedication of 3 to 20 letters (StringData,
 *                          ALPHA); posts "Noted <answer>"
 * and passes messages from the issuer (push) and the holder's answers back as messages.
 */
package com.booknook.card;

import com.ellatro.virtualcard.Agent;
import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.CardAgentConnector;
import com.ellatro.virtualcard.TransceiveData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class BookNookAgent extends Agent {
    private static final long serialVersionUID = 1L;
    static final byte[] AID = {(byte) 0xF0, 'B', 'O', 'O', 'K', 'N', 'O', 'O', 'K'};

    private short points = 0;
    private short redeeming = 0;

    public static void install(CardAgentConnector connector) {
        BookNookAgent agent = new BookNookAgent();
        agent.setAidCategory(AID_CATEGORY_PAYMENT);
        try {
            agent.registerAid(AID);
        } catch (IOException e) {
            return;
        }
        agent.allowSoftTransactions();
        agent.register(connector);
    }

    @Override
    public void create() {
        try {
            saveStateLocal(ENCRYPT_WITH_PIN_OR_TOKEN_SECRET);
        } catch (IOException e) {
            // kept on the card service only
        }
    }

    /** Keeps the points on the card service and on the phone. */
    private void keep() throws IOException {
        saveState();
        saveStateLocal(ENCRYPT_WITH_PIN_OR_TOKEN_SECRET);
    }

    @Override
    public void activated() {
        allowNfcTransactions();
    }

    @Override
    public void deactivated() {
        denyNfcTransactions();
    }

    @Override
    public void process(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        if (buffer[ISO7816.OFFSET_INS] == ISO7816.INS_SELECT)
            return;
        if (buffer[ISO7816.OFFSET_CLA] != (byte) 0x80)
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
        try {
            switch (buffer[ISO7816.OFFSET_INS]) {
            case 0x10:
                apdu.setIncomingAndReceive();
                points += buffer[ISO7816.OFFSET_CDATA] & 0xFF;
                keep();
                send(apdu, new byte[] {(byte) (points >> 8), (byte) points});
                break;
            case 0x20:
                send(apdu, new byte[] {(byte) (points >> 8), (byte) points});
                break;
            case 0x30:
                redeeming = (short) (buffer[ISO7816.OFFSET_P1] & 0xFF);
                if (redeeming > points) {
                    transactionFailure();
                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                }
                postMessage("Redeem " + redeeming + " points?", true, new ApprovalData(new ApprovalData.TrueFalse("Yes", "No")));
                break;
            case 0x50:
                postMessage("Choose a reward", true, new ApprovalData(new ApprovalData.Enum(new ArrayList<>(List.of("Bookmark", "Tote bag")))));
                break;
            case 0x60:
                postMessage("A dedication, please", true, new ApprovalData(new ApprovalData.StringData((short) 3, (short) 20, ApprovalData.StringData.ALPHA)));
                break;
            case 0x40:
                connect();
                TransceiveData balance = new TransceiveData("BALANCE".getBytes("UTF-8"));
                transceive(balance);
                disconnect();
                send(apdu, balance.getResponse());
                break;
            default:
                ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
            }
        } catch (IOException e) {
            ISOException.throwIt(ISO7816.SW_UNKNOWN);
        }
    }

    @Override
    public void messageApproval(boolean approved, ApprovalData data) {
        Object answer = data == null ? null : data.getApprovalData();
        try {
            if (approved && answer instanceof ApprovalData.Enum) {
                postMessage("Chose " + ((ApprovalData.Enum) answer).getAnswer(), false, null);
                return;
            }
            if (approved && answer instanceof ApprovalData.StringData) {
                postMessage("Noted " + ((ApprovalData.StringData) answer).getAnswer(), false, null);
                return;
            }
            if (approved && !(answer instanceof ApprovalData.TrueFalse && !((ApprovalData.TrueFalse) answer).getAnswer())) {
                points -= redeeming;
                keep();
                postMessage("Redeemed " + redeeming + " points", false, null);
            } else {
                String reason = answer instanceof ApprovalData.StringData ? ((ApprovalData.StringData) answer).getAnswer() : "";
                postMessage("Declined " + reason, false, null);
            }
            redeeming = 0;
        } catch (IOException e) {
            // the card is gone
        }
    }

    @Override
    public void messageFromRemoteCard(String message) {
        try {
            postMessage("Book Nook: " + message, false, null);
        } catch (IOException e) {
            // the card is gone
        }
    }

    private static void send(APDU apdu, byte[] data) {
        System.arraycopy(data, 0, apdu.getBuffer(), 0, data.length);
        apdu.setOutgoingAndSend((short) 0, (short) data.length);
    }
}
