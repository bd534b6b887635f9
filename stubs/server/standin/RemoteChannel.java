/*
 * Stand-in for the card service's remote channel to card agents: an SSL server socket on the
 * stand-in's address and a port of its own (Auth gives both). A card's agent connects, sends the
 * auth that Auth gave its card (writeUTF), then requests as an int length and bytes; each gets
 * an answer the same way, from the card's state: "BALANCE" gives the card's balance.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

final class RemoteChannel implements Runnable {
    private static RemoteChannel running;

    private final StandInServer server;
    private final ServerSocket socket;

    private RemoteChannel(StandInServer server) throws IOException {
        this.server = server;
        socket = server.ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(StandInServer.address()));
    }

    /** The channel, started with the stand-in's certificate on first use; null if it cannot listen. */
    static synchronized RemoteChannel get() throws Exception {
        if (running == null) {
            try {
                running = new RemoteChannel(StandInServer.start());
            } catch (IOException e) {
                return null;
            }
            Thread thread = new Thread(running, "stand-in remote channel");
            thread.setDaemon(true);
            thread.start();
        }
        return running;
    }

    int port() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Socket connection = socket.accept();
                Thread thread = new Thread(() -> serve(connection));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        try (Socket s = connection) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String auth = in.readUTF();
            String cardId = card(auth);
            if (cardId == null)
                return;
            while (true) {
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                byte[] answer = answer(cardId, new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                out.writeInt(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (Exception e) {
            // the agent disconnected
        }
    }

    private String card(String auth) throws Exception {
        synchronized (server.state) {
            JSONObject cards = server.state.data.getJSONObject("cards");
            for (Iterator<String> ids = cards.keys(); ids.hasNext();) {
                String id = ids.next();
                if (auth.equals(cards.getJSONObject(id).optString("remote_auth", null)))
                    return id;
            }
        }
        return null;
    }

    private String answer(String cardId, String request) throws Exception {
        synchronized (server.state) {
            JSONObject card = server.state.card(cardId);
            if (request.equals("BALANCE"))
                return card.getString("balance");
            return "UNKNOWN";
        }
    }
}
