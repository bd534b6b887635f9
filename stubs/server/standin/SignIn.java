/*
 * Stand-in for the sign-in service (https://www.cardwallet.example/oauth/...): OAuth 1.0a with
 * the request token, the authorize page that a person submits with the user and password of an
 * account in the state, and the access token, which goes into the account's "access_tokens"
 * {token: secret}. Each step checks the consumer's HMAC-SHA1 signature ("consumers" in the state)
 * and the token it is given. signedAccount() is the same check for the card service's commands.
 */
package standin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.HttpRequestAdapter;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks each signed step only for a known consumer key, the HMAC-SHA1 method and a signature made
 * with the consumer and token secrets. It keeps no record of oauth_nonce and never reads
 * oauth_timestamp, so the same signed request is accepted again here. An OAuth 1.0a server, by
 * contrast, is to refuse a nonce, timestamp and token combination it has already seen.
 */
final class SignIn implements StandInState.Service {
    static final String HOST = "www.cardwallet.example";

    /** Request tokens not yet exchanged: token -> secret, callback, consumer key, and after the authorize page, verifier and user. */
    private final Map<String, Map<String, String>> requestTokens = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    @Override
    public StandInServer.Response handle(StandInState state, StandInServer.Request request) throws Exception {
        if (!request.host.equals(HOST))
            return null;
        switch (request.path) {
            case "/oauth/request_token":
                return requestToken(state, request);
            case "/oauth/authorize":
                return authorize(state, request);
            case "/oauth/access_token":
                return accessToken(state, request);
            case "/accounts/Account":
                return account(state, request);
            default:
                return null;
        }
    }

    private StandInServer.Response requestToken(StandInState state, StandInServer.Request request) throws Exception {
        HttpParameters params = parameters(request);
        String callback = params.getFirst(OAuth.OAUTH_CALLBACK, true);
        if (!signatureValid(state, request, params, "") || callback == null)
            return StandInServer.Response.text(401, "bad consumer signature or no callback");
        Map<String, String> token = new HashMap<>();
        token.put("secret", secret());
        token.put("callback", callback);
        token.put("consumer", params.getFirst(OAuth.OAUTH_CONSUMER_KEY, true));
        String name = secret();
        requestTokens.put(name, token);
        return form("oauth_token=" + name + "&oauth_token_secret=" + token.get("secret") + "&oauth_callback_confirmed=true");
    }

    /** GET shows the sign-in form for a request token; POST checks the user and password and returns to the app's callback. */
    private StandInServer.Response authorize(StandInState state, StandInServer.Request request) throws Exception {
        String name = request.params.get("oauth_token");
        Map<String, String> token = name == null ? null : requestTokens.get(name);
        if (token == null || token.containsKey("verifier"))
            return StandInServer.Response.text(400, "unknown request token");
        String note = "";
        if (request.method.equals("POST")) {
            JSONObject account = state.account(request.params.getOrDefault("user", ""));
            if (account != null && account.getString("password").equals(request.params.get("password"))) {
                token.put("verifier", secret());
                token.put("user", account.getString("user"));
                String location = token.get("callback") + (token.get("callback").contains("?") ? "&" : "?")
                        + "oauth_token=" + OAuth.percentEncode(name) + "&oauth_verifier=" + OAuth.percentEncode(token.get("verifier"));
                StandInServer.Response response = StandInServer.Response.html("<html><body><a href=\"" + location + "\">Back to the app</a></body></html>");
                request.exchange.getResponseHeaders().set("Location", location);
                return new StandInServer.Response(302, "text/html; charset=utf-8", response.body);
            }
            note = "<p>Wrong user or password.</p>";
        }
        return StandInServer.Response.html("<html><body><h1>Sign in to Tapp</h1>" + note
                + "<form method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + name + "\">"
                + "User <input name=\"user\"> Password <input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
    }

    /** The account page: a sign-in form, then the user's cards and whether a PIN is set. */
    private StandInServer.Response account(StandInState state, StandInServer.Request request) throws Exception {
        JSONObject account = state.account(request.params.getOrDefault("user", ""));
        if (account == null || !account.getString("password").equals(request.params.get("password")))
            return StandInServer.Response.html("<html><body><h1>Your Tapp account</h1>"
                    + "<form method=\"post\" action=\"/accounts/Account\">"
                    + "User <input name=\"user\"> Password <input type=\"password\" name=\"password\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
        StringBuilder page = new StringBuilder("<html><body><h1>" + account.getString("user") + "</h1><p>PIN "
                + (account.isNull("pin") ? "not set" : "set") + "</p><ul>");
        for (int i = 0; i < account.getJSONArray("cards").length(); i++) {
            JSONObject card = state.card(account.getJSONArray("cards").getString(i));
            page.append("<li>").append(card.getString("brand")).append(" ").append(card.getString("number"))
                    .append(" $").append(card.getString("balance")).append("</li>");
        }
        return StandInServer.Response.html(page.append("</ul></body></html>").toString());
    }

    private StandInServer.Response accessToken(StandInState state, StandInServer.Request request) throws Exception {
        HttpParameters params = parameters(request);
        String name = params.getFirst(OAuth.OAUTH_TOKEN, true);
        Map<String, String> token = name == null ? null : requestTokens.get(name);
        if (token == null || token.get("verifier") == null || !token.get("verifier").equals(params.getFirst(OAuth.OAUTH_VERIFIER, true))
                || !token.get("consumer").equals(params.getFirst(OAuth.OAUTH_CONSUMER_KEY, true))
                || !signatureValid(state, request, params, token.get("secret")))
            return StandInServer.Response.text(401, "bad request token, verifier or signature");
        requestTokens.remove(name);
        String access = secret();
        String accessSecret = secret();
        state.account(token.get("user")).getJSONObject("access_tokens").put(access, accessSecret);
        return form("oauth_token=" + access + "&oauth_token_secret=" + accessSecret);
    }

    /** The account whose access token signed this request, with a valid consumer signature; null otherwise. */
    static JSONObject signedAccount(StandInState state, StandInServer.Request request) throws Exception {
        HttpParameters params = parameters(request);
        JSONObject account = tokenAccount(state, params.getFirst(OAuth.OAUTH_TOKEN, true));
        if (account == null || !signatureValid(state, request, params, account.getJSONObject("access_tokens").getString(params.getFirst(OAuth.OAUTH_TOKEN, true))))
            return null;
        return account;
    }

    /** The account that holds this access token, or null. */
    static JSONObject tokenAccount(StandInState state, String token) throws Exception {
        JSONArray accounts = state.data.getJSONArray("accounts");
        for (int i = 0; token != null && i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getJSONObject("access_tokens").has(token))
                return accounts.getJSONObject(i);
        return null;
    }

    /** The request's parameters as signpost collects them to sign: the OAuth header, the query and a form body. */
    private static HttpParameters parameters(StandInServer.Request request) {
        HttpParameters params = new HttpParameters();
        params.putAll(OAuth.oauthHeaderToParamsMap(request.header("Authorization")));
        params.putAll(OAuth.decodeForm(request.exchange.getRequestURI().getRawQuery()), true);
        String type = request.header("Content-Type");
        if (type != null && type.startsWith(OAuth.FORM_ENCODED))
            params.putAll(OAuth.decodeForm(new String(request.body, StandardCharsets.ISO_8859_1)), true);
        return params;
    }

    /** Whether the request carries the HMAC-SHA1 signature of a known consumer and the given token secret. */
    private static boolean signatureValid(StandInState state, StandInServer.Request request, HttpParameters params, String tokenSecret) throws Exception {
        String key = params.getFirst(OAuth.OAUTH_CONSUMER_KEY, true);
        String signature = params.getFirst(OAuth.OAUTH_SIGNATURE, true);
        JSONObject consumers = state.data.getJSONObject("consumers");
        if (key == null || signature == null || !consumers.has(key) || !"HMAC-SHA1".equals(params.getFirst(OAuth.OAUTH_SIGNATURE_METHOD, true)))
            return false;
        final String method = request.method;
        HttpRequestBase copy = new HttpRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        String query = request.exchange.getRequestURI().getRawQuery();
        copy.setURI(URI.create("https://" + request.host + request.exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query)));
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setConsumerSecret(consumers.getString(key));
        signer.setTokenSecret(tokenSecret);
        return signer.sign(new HttpRequestAdapter(copy), params).equals(signature);
    }

    private static String secret() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static StandInServer.Response form(String body) {
        return new StandInServer.Response(200, OAuth.FORM_ENCODED, body.getBytes(StandardCharsets.UTF_8));
    }
}
