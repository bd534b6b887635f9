/*
 * The stand-in server's state: accounts, cards, PINs, tokens, balances, brands and persistent
 * data, first read from stubs/standin.json and then changed by the requests. Each service of the
 * stand-in (one class each) answers from it; handle() asks them in turn.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInState {
    /** One of the stand-in's services; answers null for a request that is not its own. */
    public interface Service {
        StandInServer.Response handle(StandInState state, StandInServer.Request request) throws Exception;
    }

    public final JSONObject data;
    private final List<Service> services = new ArrayList<>();

    StandInState(JSONObject data) {
        this.data = data;
        // each service of the stand-in adds itself here
        services.add(new CardHost());
        services.add(new CardService());
        services.add(new PushService());
        services.add(new SignIn());
        services.add(new Api());
        services.add(new Acquire());
    }

    static Path dir() {
        return Paths.get(System.getProperty("standin.dir", "stubs"));
    }

    static StandInState load() throws Exception {
        return new StandInState(new JSONObject(new String(Files.readAllBytes(dir().resolve("standin.json")), StandardCharsets.UTF_8)));
    }

    StandInServer.Response handle(StandInServer.Request request) throws Exception {
        for (Service service : services) {
            StandInServer.Response response = service.handle(this, request);
            if (response != null)
                return response;
        }
        return null;
    }

    /** The account object of the given name, or null. */
    public JSONObject account(String user) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("user").equals(user))
                return accounts.getJSONObject(i);
        return null;
    }

    /** The card object of the given id, or null. */
    public JSONObject card(String id) throws Exception {
        return id == null ? null : data.getJSONObject("cards").optJSONObject(id);
    }
}
