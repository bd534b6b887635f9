/*
 * Stand-in for the merchants' acquire page on the vendor host,
 * https://www.vendor.example/app/AcquireCard?merchant=<ID>&USERAPP=<id>&CALLBACK=<url>: it issues a
 * new card of the merchant (like the merchant's "template_card" in the state) to the account whose
 * user app id (GetUserAppId) is USERAPP, and sends the browser back to CALLBACK with cardId=<new id>.
 */
package standin;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Acquire implements StandInState.Service {
    private static final String[] CARD_FIELDS = {"exp", "brand", "brand_id", "description", "logo", "spec_ver", "agent",
            "behavior", "balance", "front_art", "back_art", "cache"};

    @Override
    public StandInServer.Response handle(StandInState state, StandInServer.Request request) throws Exception {
        if (!request.host.equals("www.vendor.example") || !request.path.equals("/app/AcquireCard"))
            return null;
        JSONObject merchant = null;
        JSONArray merchants = state.data.getJSONArray("merchants");
        for (int i = 0; i < merchants.length(); i++)
            if (merchants.getJSONObject(i).getString("ID").equals(request.params.get("merchant")))
                merchant = merchants.getJSONObject(i);
        JSONObject account = null;
        JSONArray accounts = state.data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).optString("user_app").equals(request.params.get("USERAPP")))
                account = accounts.getJSONObject(i);
        String callback = request.params.get("CALLBACK");
        if (merchant == null || account == null || callback == null || callback.isEmpty())
            return StandInServer.Response.text(400, "unknown merchant or user app, or no callback");

        JSONObject cards = state.data.getJSONObject("cards");
        int last = 0;
        for (Iterator<String> ids = cards.keys(); ids.hasNext();)
            last = Math.max(last, Integer.parseInt(ids.next()));
        String id = String.valueOf(last + 1);
        JSONObject template = state.card(merchant.getString("template_card"));
        String number = template.getString("number");
        JSONObject card = new JSONObject(template, CARD_FIELDS).put("account", account.getString("user")).put("enabled", true)
                .put("number", number.substring(0, number.length() - id.length()) + id)
                .put("access_url", "https://www.cardservice.example/accounts/Card?id=" + id)
                .put("token", "card-" + id + "-token").put("secret", UUID.randomUUID().toString());
        cards.put(id, card);
        account.getJSONArray("cards").put(id);

        String location = callback + (callback.contains("?") ? "&" : "?") + "cardId=" + id;
        request.exchange.getResponseHeaders().set("Location", location);
        return new StandInServer.Response(302, "text/html; charset=utf-8",
                StandInServer.Response.html("<html><body><a href=\"" + location + "\">Back to the app</a></body></html>").body);
    }
}
