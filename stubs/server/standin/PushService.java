/*
 * Stand-in for the push service at https://push.cardservice.example (Google Cloud Messaging's
 * part): /register gives an app a registration id (the card service accepts it as REG_ID), and
 * /receive?id= hands the device the messages queued for that id, which the GoogleCloudMessaging
 * stand-in (stubs/java) broadcasts to the app's receiver. push() queues a message to a card for
 * the registration its agent was fetched with, or else for a device of the card's account.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

public final class PushService implements StandInState.Service {

    @Override
    public StandInServer.Response handle(StandInState state, StandInServer.Request request) throws Exception {
        if (!request.host.equals("push.cardservice.example"))
            return null;
        JSONObject registrations = registrations(state);
        if (request.path.equals("/register") && request.method.equals("POST")) {
            String sender = request.params.get("sender"), app = request.params.get("app");
            if (sender == null || app == null)
                return StandInServer.Response.text(400, "INVALID_SENDER");
            // a new registration of the same app and sender replaces the earlier one
            for (Iterator<String> ids = registrations.keys(); ids.hasNext();) {
                JSONObject old = registrations.getJSONObject(ids.next());
                if (old.getString("sender").equals(sender) && old.getString("app").equals(app))
                    ids.remove();
            }
            String id = UUID.randomUUID().toString();
            registrations.put(id, new JSONObject().put("sender", sender).put("app", app).put("queue", new JSONArray()));
            return StandInServer.Response.text(200, id);
        }
        if (request.path.equals("/receive")) {
            JSONObject registration = registrations.optJSONObject(String.valueOf(request.params.get("id")));
            if (registration == null)
                return StandInServer.Response.text(404, "NOT_REGISTERED");
            JSONArray queue = registration.getJSONArray("queue");
            registration.put("queue", new JSONArray());
            return StandInServer.Response.json(queue.toString());
        }
        return null;
    }

    /** Whether the id is registered; if so, it is noted as a device of the card's account. */
    static boolean registered(StandInState state, String id, JSONObject card) throws Exception {
        if (id == null || !registrations(state).has(id))
            return false;
        registrations(state).getJSONObject(id).put("account", card.getString("account"));
        card.put("reg_id", id);
        return true;
    }

    /** Sends a message to a card through the push registration its agent was fetched with. */
    public static boolean push(StandInState state, String cardId, String message) throws Exception {
        synchronized (state) {
            JSONObject card = state.card(cardId);
            if (card == null)
                return false;
            JSONObject registrations = registrations(state);
            JSONObject registration = registrations.optJSONObject(card.optString("reg_id"));
            for (Iterator<String> ids = registrations.keys(); registration == null && ids.hasNext();) {
                JSONObject device = registrations.getJSONObject(ids.next());
                if (card.getString("account").equals(device.optString("account")))
                    registration = device;
            }
            if (registration == null)
                return false;
            registration.getJSONArray("queue").put(new JSONObject().put("cardId", cardId).put("message", message));
            return true;
        }
    }

    private static JSONObject registrations(StandInState state) throws Exception {
        if (!state.data.has("push"))
            state.data.put("push", new JSONObject());
        return state.data.getJSONObject("push");
    }
}
