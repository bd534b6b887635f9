/*
 * Stand-in for the card host (www.cardhost.example: brand details, card art and the balance
 * endpoints) and the vendor's image host (www.vendor.example). Brands and balances come from the
 * stand-in's state; the images are the plain PNG files in stubs/images.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.json.JSONObject;

final class CardHost implements StandInState.Service {

    @Override
    public StandInServer.Response handle(StandInState state, StandInServer.Request request) throws Exception {
        if (request.host.equals("www.vendor.example") && request.path.startsWith("/app/images/CardFrontCover/")) {
            JSONObject card = state.card(fileCode(request.path));
            return card == null ? null : image(card.getString("front_art") + ".png");
        }
        if (!request.host.equals("www.cardhost.example"))
            return null;
        String path = request.path;
        if (path.equals("/tappApp/BrandDetails"))
            return StandInServer.Response.json(new JSONObject().put("brands", state.data.getJSONArray("brands")).toString());
        if (path.startsWith("/tappApp/images/CardFrontCover/"))
            return image(fileCode(path) + ".png");
        if (path.startsWith("/tappApp/images/CardBackCover/"))
            return image(fileCode(path) + "-back.png");
        if (path.startsWith("/tappApp/images/logo/"))
            return image(fileCode(path) + "-logo.png");
        if (path.equals("/tappApp/LastBalance") || path.equals("/tappApp/UpdateBalance")) {
            JSONObject card = cardByNumber(state, request.params.get("PAN"));
            if (card == null)
                return StandInServer.Response.text(404, "unknown PAN");
            // the update asks the issuer for the balance now; the last balance is the one seen at
            // the last update
            if (path.equals("/tappApp/UpdateBalance"))
                card.put("last_balance", card.getString("balance"));
            return StandInServer.Response.json(new JSONObject().put("balance", card.optString("last_balance", card.getString("balance"))).toString());
        }
        return null;
    }

    private static String fileCode(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
    }

    private static StandInServer.Response image(String file) throws Exception {
        Path path = StandInState.dir().resolve("images").resolve(file);
        if (!Files.isRegularFile(path))
            return StandInServer.Response.text(404, "no image " + file);
        return new StandInServer.Response(200, "image/png", Files.readAllBytes(path));
    }

    private static JSONObject cardByNumber(StandInState state, String pan) throws Exception {
        JSONObject cards = state.data.getJSONObject("cards");
        for (Iterator<String> ids = cards.keys(); ids.hasNext();) {
            JSONObject card = cards.getJSONObject(ids.next());
            if (card.getString("number").equals(pan))
                return card;
        }
        return null;
    }
}
