/*
 * Stand-in for the card service's card API at https://www.cardservice.example/accounts/:
 * GetCardDetails, Auth, GetSpec, GetPersistentData and SetPersistentData. Each request is
 * checked against the state (card, account, OAuth signature or token, PIN, device) and answered
 * as {"status":…,"data":…} from the card's state; GetSpec serves the agent archive that the build
 * makes from stubs/agent (target/agent.jar), whose MD5 is the card's agent_hash.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

final class CardService implements StandInState.Service {
    private static final String PATH = "/accounts/";
    private static final SecureRandom random = new SecureRandom();

    @Override
    public StandInServer.Response handle(StandInState state, StandInServer.Request request) throws Exception {
        if (!request.host.equals("www.cardservice.example") || !request.path.startsWith(PATH))
            return null;
        String command = request.path.substring(PATH.length());
        if (!command.matches("GetCardDetails|Auth|GetSpec|GetPersistentData|SetPersistentData"))
            return null;
        JSONObject card = state.card(request.params.get("CARD"));
        String status = check(state, request, card);
        if (command.equals("GetSpec")) {
            if (!status.equals("0") || !card.getString("agent").equals("true")
                    || !PushService.registered(state, request.params.get("REG_ID"), card))
                return StandInServer.Response.text(403, "refused");
            return new StandInServer.Response(200, "application/java-archive", agent());
        }
        if (!status.equals("0"))
            return StandInServer.Response.json(new JSONObject().put("status", status).toString());
        JSONObject data;
        switch (command) {
            case "GetCardDetails":
                data = details(card);
                break;
            case "Auth":
                data = auth(card, "1".equals(request.params.get("TRANSACT")));
                if (data == null)
                    return StandInServer.Response.json("{\"status\":\"4\"}");
                break;
            case "GetPersistentData":
                data = card.optJSONObject("data");
                break;
            default:
                card.put("data", new JSONObject(request.params.get("DATA")));
                data = null;
        }
        return StandInServer.Response.json(new JSONObject().put("status", "0").putOpt("data", data).toString());
    }

    /** The status of a request for the card: 0, or the code of the first check that fails. */
    private static String check(StandInState state, StandInServer.Request request, JSONObject card) throws Exception {
        if (card == null || !card.optBoolean("enabled", true))
            return "3";
        JSONObject account = state.account(card.getString("account"));
        String header = request.header("Authorization");
        HttpParameters oauth = OAuth.oauthHeaderToParamsMap(header);
        String query = request.exchange.getRequestURI().getRawQuery();
        if (query != null)
            oauth.putAll(OAuth.decodeForm(query), true);
        String token = oauth.getFirst("oauth_token", true);
        if (token != null) {
            if (!signed(state, request, account, oauth))
                return "1";
        } else if (request.params.get("TOKEN") == null || request.params.get("PIN") == null
                || !account.getJSONObject("access_tokens").has(request.params.get("TOKEN"))) {
            return "1";
        }
        String device = request.params.get("DEVICE");
        if (device == null || device.isEmpty() || !card.optString("device", device).equals(device))
            return "2";
        String pin = request.params.get("PIN");
        if (pin != null && account.isNull("pin"))
            return "5";
        if (pin != null && !pin.equals(account.getString("pin")))
            return "6";
        return "0";
    }

    /** Checks the OAuth 1.0 signature with signpost: the consumer's and the access token's secrets. */
    private static boolean signed(StandInState state, StandInServer.Request request, JSONObject account, HttpParameters oauth) throws Exception {
        String key = oauth.getFirst("oauth_consumer_key", true);
        String token = oauth.getFirst("oauth_token", true);
        JSONObject consumers = state.data.getJSONObject("consumers");
        JSONObject tokens = account.getJSONObject("access_tokens");
        if (key == null || !consumers.has(key) || !tokens.has(token))
            return false;
        DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(key, consumers.getString(key));
        consumer.setTokenWithSecret(token, tokens.getString(token));
        String[] signature = new String[1];
        consumer.setSigningStrategy((sig, signed, parameters) -> signature[0] = sig);
        consumer.sign(new Signed(request));
        return signature[0].equals(oauth.getFirst("oauth_signature", true));
    }

    private static JSONObject details(JSONObject card) throws Exception {
        JSONObject details = new JSONObject();
        for (String field : new String[] {"agent", "brand", "brand_id", "description", "access_url", "logo", "number", "exp", "token", "secret", "spec_ver"})
            details.put(field, card.getString(field));
        details.put("agent_hash", card.getString("agent").equals("true") ? md5(agent()) : "");
        return details.putOpt("behavior", card.optJSONObject("behavior"));
    }

    /**
     * Auth: a cache card's APDU answers (its cache, and its transaction counter, which TRANSACT=1
     * counts up), or an agent card's remote channel with a new 48-character auth.
     */
    private static JSONObject auth(JSONObject card, boolean transacted) throws Exception {
        if (card.getString("agent").equals("true")) {
            RemoteChannel channel = RemoteChannel.get();
            if (channel == null)
                return null;
            String auth = new BigInteger(240, random).toString(16);
            while (auth.length() < 60)
                auth = "0" + auth;
            card.put("remote_auth", auth);
            return new JSONObject().put("ip", StandInServer.address()).put("ssl_port", String.valueOf(channel.port())).put("auth", auth);
        }
        if (transacted)
            card.put("atc", card.optInt("atc") + 1);
        StringBuilder trans = new StringBuilder();
        JSONArray cache = card.getJSONArray("cache");
        for (int i = 0; i < cache.length(); i++) {
            JSONObject entry = cache.getJSONObject(i);
            trans.append(entry(entry.getInt("rqd"), entry.getString("cmd"), entry.getString("rsp")));
        }
        trans.append(entry(1, "80CA9F3600", String.format("9F3602%04X9000", card.optInt("atc"))));
        return new JSONObject().put("trans", trans.toString());
    }

    private static String entry(int required, String command, String response) {
        return "<cache rqd=" + required + "><cmd>" + command + "</cmd><rsp>" + response + "</rsp></cache>";
    }

    static byte[] agent() throws Exception {
        return Files.readAllBytes(Paths.get(System.getProperty("standin.agent", "target/agent.jar")));
    }

    static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The request as signpost sees it, for checking its signature. */
    private static final class Signed implements HttpRequest {
        private final StandInServer.Request request;
        private final String url;

        Signed(StandInServer.Request request) {
            this.request = request;
            String query = request.exchange.getRequestURI().getRawQuery();
            url = "https://" + request.host + request.exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        }

        public String getMethod() { return request.method; }
        public String getRequestUrl() { return url; }
        public void setRequestUrl(String url) { }
        public void setHeader(String name, String value) { }
        public String getHeader(String name) { return request.header(name); }
        public Map<String, String> getAllHeaders() { return Collections.emptyMap(); }
        public InputStream getMessagePayload() { return new ByteArrayInputStream(request.body); }
        public String getContentType() { return request.header("Content-Type"); }
        public Object unwrap() { return request; }
    }
}
