/*
 * Lists merchants whose cards can be acquired and opens the chosen merchant's page in a browser.
 * onCreate builds two API requests, one for the user app id and one for the available card list,
 * and unless the "auth" extra is true starts the user app query. When that response arrives
 * onTokenReady stores the id and starts the card list query, whose response fills the list with
 * one ImageItem per card. A tap appends the user app id and an encoded callback address to the
 * item's URL, launches it and closes the screen. Failures of either request reach onTokenError,
 * which picks a dialog from the exception message.
 */
package com.ellatro.tapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ellatro.cardemu.ApiRequest;
import com.ellatro.cardemu.CardEmu;
import com.ellatro.cardemu.CardQueryTask;
import com.ellatro.cardemu.CardTokenCallback;
import com.ellatro.tapp.adapter.AccountAdapter;
import com.ellatro.tapp.dialogs.PinEntryDialogs;
import com.ellatro.tapp.models.ImageItem;
import com.tapp.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMerchantActivity extends ListActivity implements CardTokenCallback {

    /**
     * Holds this activity once onCreate runs; it is the context handed to the list adapter.
     */
    public Activity activity = null;
    /**
     * Launch intent extras, possibly null; passed to every CardQueryTask and to handleAuthIntent.
     */
    public Bundle extras = null;

    /**
     * Both requests are kept so responses and errors can be matched to them with equals.
     */
    private ApiRequest cardsRequest = null;
    private ApiRequest userAppRequest = null;

    /**
     * Stays null until the user app response is parsed in onTokenReady.
     */
    private String userAppId = null;

    /**
     * Null until the card list response arrives, then replaced by a new list on each such
     * response.
     */
    ArrayList<ImageItem> merchants;

    @Override
    public void onTokenReady(ApiRequest request) {
        // Responses are told apart by comparing them with the two stored requests. The card list
        // query starts only after a user app response parses. A JSON error there is reported as a
        // user app error.
        if (request.equals(this.userAppRequest)) {
            try {
                // A missing "userApp" key throws, and the error is passed on as a user app
                // failure, so the card list query never starts.
                userAppId = request.getResponse().getString("userApp");
                CardQueryTask cardQueryTask = new CardQueryTask(this, extras, this, new PinEntryDialogs(), "Get Card List", "Getting Available Cards", this.cardsRequest);
                cardQueryTask.execute();
            } catch (JSONException e) {
                onTokenError(new IOException(e.getMessage()), request);
            }
        } else if (request.equals(this.cardsRequest)) {
            JSONArray cards = null;
            try {
                // A missing or non-array "cards" value leaves cards null, which produces an empty
                // list below.
                cards = (JSONArray) request.getResponse().get("cards");
            } catch (JSONException e) {
            }


            String acquireCardUrl = null;
            String id = null;
            String name = null;
            String description = null;
            String logo = null;
            merchants = new ArrayList<ImageItem>();
            if (cards != null) {
                // Each field is read in its own try block, so a missing key nulls just that field
                // and the item is still added.
                for (short inx = 0; inx < cards.length(); ++inx) {
                    try {
                        id = (String) ((JSONObject) cards.get(inx)).get("ID");
                    } catch (JSONException e) {
                        id = null;
                    }

                    try {
                        name = (String) ((JSONObject) cards.get(inx)).get("NAME");
                    } catch (JSONException e) {
                        name = null;
                    }

                    try {
                        description = (String) ((JSONObject) cards.get(inx)).get("DESCRIPTION");
                    } catch (JSONException e) {
                        description = null;
                    }

                    try {
                        acquireCardUrl = (String) ((JSONObject) cards.get(inx)).get("ACQUIRE_CARD_URL");
                    } catch (JSONException e) {
                        acquireCardUrl = null;
                    }

                    try {
                        logo = (String) ((JSONObject) cards.get(inx)).get("LOGO");
                    } catch (JSONException e) {
                        logo = null;
                    }

                    // A new Handler is created for each item on the thread running this callback.
                    Handler handler = new Handler();
                    merchants.add(new ImageItem(acquireCardUrl, logo, name, id, handler, this));
                }
            }

            // Set even when merchants is empty, which replaces any earlier adapter.
            AccountAdapter adapter = new AccountAdapter(activity, merchants);
            this.setListAdapter(adapter);
        }
    }

    @Override
    public void onTokenError(IOException exception, ApiRequest request) {
        // Errors with no request are ignored.
        if (request != null) {
            // Any non-null message other than these four and BAD_CONNECTION shows an error dialog.
            // A null message shows none, and BAD_CONNECTION only the connection dialog below.
            if (exception.getMessage() != null && !exception.getMessage().equals("BAD_CREDENTIAL") && !exception.getMessage().equals("BAD_CONSUMER") && !exception.getMessage().equals("BAD_PARAM") && !exception.getMessage().equals("NO_PIN") && !exception.getMessage().equals("BAD_CONNECTION")) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                // Any request other than the card list request is reported as a user app failure.
                if (request.equals(this.cardsRequest)) {
                    dlgBuilder.setTitle("Get Cards Error");
                    dlgBuilder.setMessage("No Cards Are Currently Available");
                } else {
                    dlgBuilder.setTitle("Get UserApp Error");
                    dlgBuilder.setMessage("Can't Get The UserApp Id");
                }

                dlgBuilder.setCancelable(true);
                dlgBuilder.setOnCancelListener(new SelectMerchantCancelToCardListListener(this));
                dlgBuilder.setPositiveButton("Ok", new SelectMerchantOkToCardListListener(this));
                AlertDialog dlg = dlgBuilder.create();
                dlg.show();
            }

            // BAD_CONNECTION gets only this dialog, whatever the request was.
            if (exception.getMessage() != null && exception.getMessage().equals("BAD_CONNECTION")) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setOnCancelListener(new SelectMerchantNoOpCancelListener(this));
                dlgBuilder.setMessage("Could not make a connection");
                dlgBuilder.setTitle("Connection Error");
                dlgBuilder.setCancelable(true);
                dlgBuilder.setPositiveButton("Ok", new SelectMerchantNoOpClickListener(this));
                AlertDialog dlg = dlgBuilder.create();
                dlg.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.setContentView(R.layout.select_merchant);

        // Build the requests for the available card list and the user app id
        JSONObject request = new JSONObject();
        try {
            request.put("command", "GetAvailableCardList");
            // Fixed issuer value sent with every card list query; the empty catch leaves a partly
            // built request if put throws.
            request.put("issuer", "11");
        } catch (JSONException e) {
        }

        cardsRequest = new ApiRequest(request);

        JSONObject userAppRequest = new JSONObject();
        try {
            userAppRequest.put("command", "GetUserAppId");
        } catch (JSONException e) {
        }

        this.userAppRequest = new ApiRequest(userAppRequest);

        extras = getIntent().getExtras();

        // With "auth" true the user app query is not started here, and userAppId stays null unless
        // a response arrives later.
        if (extras == null || extras.getBoolean("auth") != true) {
            CardQueryTask cardQueryTask = new CardQueryTask(this, extras, this, new PinEntryDialogs(), "Get User Id", "Getting User Id", this.userAppRequest);
            cardQueryTask.execute();
        }

        // Hands the launch intent to the same auth handling as later intents.
        onNewIntent(this.getIntent());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Taps before the card list arrives are ignored, as are items with a null or empty title.
        if (merchants != null && merchants.get(position) != null) {
            if (merchants.get(position).getTitle() != null && !merchants.get(position).getTitle().equals("")) {
                // Without a CardEmu token the tap does nothing.
                String token = CardEmu.getInstance().getToken();
                try {
                    if (token != null) {
                        String acquirePage = merchants.get(position).getTitle();
                        if (acquirePage != null && acquirePage.length() > 0) {
                            // Example: a title of "page" becomes
                            // "page?USERAPP=<id>&CALLBACK=<encoded>", while "page?x=1" gets "&"
                            // before USERAPP instead.
                            if (acquirePage.contains("?")) {
                                acquirePage += "&";
                            } else {
                                acquirePage += "?";
                            }
                        }

                        // Only the callback address is URL-encoded; the user app id is appended as
                        // it is.
                        acquirePage += "USERAPP=" + this.userAppId + "&CALLBACK=" + URLEncoder.encode("x-payflow://card_added_tapp", "UTF-8");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(acquirePage));
                        startActivity(intent);

                        // The list closes once the browser intent is started.
                        this.finish();
                    }
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // An IOException from auth handling is ignored.
            CardEmu.handleAuthIntent(this, extras, intent);
        } catch (IOException e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The action bar home button, enabled in onCreate, closes this screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this activity after it was stopped closes it instead of showing the list
        // again.
        finish();
    }
}
