package com.ellatro.virtualcard;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.StandInServer;

/** The app's side in the tests: the card messages it gets, the cards it builds, a reader. */
class Wallet implements VirtualCardMessaging {
    static final String TOKEN = "sdk-test-token", SECRET = "sdk-test-secret", DEVICE = "phone-1";
    /**
     * A blocking queue, so await can poll with a timeout for messages added by virtualCardMessage.
     */
    final LinkedBlockingQueue<VirtualCardInterface.Message> messages = new LinkedBlockingQueue<>();

    @Override
    public void virtualCardMessage(VirtualCardInterface.Message message) {
        messages.add(message);
    }

    /** The next message of the code, skipping others; the main looper runs meanwhile (broadcasts). */
    VirtualCardInterface.Message await(int code) throws Exception {
        // Each round idles the main looper so queued broadcasts run, then waits up to 10 ms.
        // Messages with other codes are dropped, not put back, so a later await cannot see them.
        // After 20 s, fail throws an AssertionError, so the return of null is never reached.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            VirtualCardInterface.Message m = messages.poll(10, TimeUnit.MILLISECONDS);
            if (m != null && m.getCode() == code)
                return m;
        }
        fail("no message " + code);
        return null;
    }

    /** The stand-in's state, with an access token of alice's (the sign-in hands these out). */
    static JSONObject state() throws Exception {
        StandInServer server = StandInServer.start();
        // The token is added while holding server.state's lock, so the edit cannot interleave with
        // other code synchronized on that object.
        synchronized (server.state) {
            server.state.account("alice").getJSONObject("access_tokens").put(TOKEN, SECRET);
        }
        return server.state.data;
    }

    VirtualCardBuilder.IBuild card(String id) throws Exception {
        // Called first so the TOKEN/SECRET pair exists on the server before the built card uses
        // it.
        state();
        return VirtualCardBuilder.cardId(id).context(RuntimeEnvironment.getApplication()).deviceHardwareId(DEVICE)
                .mobileAppConsumerKey("tapp-consumer-key").mobileAppConsumerSecret("tapp-consumer-secret")
                .walletAccessToken(TOKEN).walletTokenSecret(SECRET).virtualCardMessaging(this);
    }

    VirtualCard load(String id) throws Exception {
        VirtualCard card = card(id).build();
        card.load();
        // Blocks until a message with code 23 arrives, or fails the test after 20 s.
        await(23);
        return card;
    }

    /** A soft reader in the app, in a transaction with the card. */
    static SoftPcd softReader(VirtualCard card) throws Exception {
        SoftPcd pcd = new SoftPcd((short) 10000);
        // The reader is connected before the card is handed it.
        pcd.connect();
        card.transactWithSoftPcd(pcd);
        return pcd;
    }

    static String transceive(SoftPcd pcd, String command) throws Exception {
        return hex(pcd.transceiveWithCard(hex(command)));
    }

    static byte[] hex(String hex) {
        // Two hex digits per byte, and an odd trailing digit is ignored. For example, "9000" gives
        // {0x90, 0x00}: 144 parses and casts to byte -112. A non-hex digit throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
