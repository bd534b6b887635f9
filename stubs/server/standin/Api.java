/*
 * Stand-in for the card service's account commands, https://www.cardservice.example/accounts/<command>,
 * as the app's ApiRequest sends them: the command's JSON in DATA, with TOKEN (an access token) and
 * PIN, or signed by the consumer with an access token (SignIn). Each answer is
 * {"status": ..., "data": {...}} computed from the accounts and cards in the state, with the
 * status codes the app reads: 0 OK, 1 bad credential, 3 no such card, 5 no PIN set, 6 wrong PIN.
 */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api implements StandInState.Service {
    static final String HOST = "www.cardservice.example";
    static final List<String> COMMANDS = Arrays.asList("GetCardList", "SetPin", "DisableCard", "GetUserAppId", "GetAvailableCardList");

    @Override
    public StandInServer.Response handle(StandInState state, StandInServer.Request request) throws Exception {
        String command = request.path.replaceFirst("^/accounts/", "");
        if (!request.host.equals(HOST) || !COMMANDS.contains(command) || request.params.get("DATA") == null)
            return null;
        JSONObject data = new JSONObject(request.params.get("DATA"));
        if (!command.equals(data.optString("command")))
            return status("1", null);
        String pin = request.params.get("PIN");
        boolean signed = request.header("Authorization") != null;
        JSONObject account = signed ? SignIn.signedAccount(state, request) : SignIn.tokenAccount(state, request.params.get("TOKEN"));
        if (account == null || (!signed && pin == null))
            return status("1", null);
        // A signed request's PIN is the account's new PIN while it has none.
        if (account.isNull("pin") && pin != null) {
            if (!signed)
                return status("5", null);
            account.put("pin", pin);
        } else if (pin != null && !pin.equals(account.getString("pin"))) {
            return status("6", null);
        }
        JSONArray owned = account.getJSONArray("cards");
        switch (command) {
            case "GetCardList":
                JSONArray cards = new JSONArray();
                for (int i = 0; i < owned.length(); i++) {
                    JSONObject card = state.card(owned.getString(i));
                    cards.put(new JSONObject().put("id", owned.getString(i)).put("enabled", card.getBoolean("enabled"))
                            .put("balance", card.getString("balance")).put("front_art", card.getString("front_art"))
                            .put("back_art", card.getString("back_art")));
                }
                return status("0", new JSONObject().put("cards", cards));
            case "SetPin":
                if (data.has("pin"))
                    account.put("pin", data.getString("pin"));
                return status("0", new JSONObject());
            case "GetUserAppId":
                // the id the merchants' acquire pages know the account by (Acquire)
                if (!account.has("user_app"))
                    account.put("user_app", UUID.randomUUID().toString());
                return status("0", new JSONObject().put("userApp", account.getString("user_app")));
            case "GetAvailableCardList":
                return status("0", new JSONObject().put("cards", state.data.getJSONArray("merchants")));
            default: // DisableCard
                for (int i = 0; i < owned.length(); i++)
                    if (owned.getString(i).equals(data.optString("id"))) {
                        owned.remove(i);
                        state.card(data.getString("id")).put("enabled", false);
                        return status("0", new JSONObject());
                    }
                return status("3", null);
        }
    }

    private static StandInServer.Response status(String status, JSONObject data) throws Exception {
        JSONObject answer = new JSONObject().put("status", status);
        if (data != null)
            answer.put("data", data);
        return StandInServer.Response.json(answer.toString());
    }
}
