/*
 * Fetches a card's balance over HTTP on whatever thread runs it, stores it on the card and hands a
 * UI update to a handler. run sends a GET to the card's update-balance URL with the virtual card
 * number as PAN and reads a "balance" field from the JSON body. It saves the value with setBalance
 * and posts a CardBalanceUpdater to the CardEmu handler. The progress dialog is dismissed
 * afterwards whether or not the fetch worked, but only when a URL is set.
 */
package com.ellatro.tapp.activity;

import android.app.ProgressDialog;

import com.ellatro.cardemu.CardEmu;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class CardBalanceFetcher implements Runnable {
    final DetailActivity activity;
    final ProgressDialog progressDialog;

    CardBalanceFetcher(DetailActivity input, ProgressDialog dialog) {
        activity = input;
        progressDialog = dialog;
    }

    @Override
    public void run() {
        // A null or empty update URL skips the whole fetch, including the dialog dismissal below.
        if ((activity.card.getUpdateBalanceUrl() != null) && (activity.card.getUpdateBalanceUrl().length() != 0)) {
            String result = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                String     url        = activity.card.getUpdateBalanceUrl();

                // Append the card number as the PAN query parameter
                if (url.contains("?")) {
                    // A URL that already has a query string gets "&PAN=", otherwise "?PAN=". For
                    // example, ".../bal?x=1" becomes ".../bal?x=1&PAN=1234", with the number
                    // encoded as ISO-8859-1.
                    url += "&PAN=" + URLEncoder.encode(activity.cardEntry.getEmulatedCard().getVirtualCardNumber(), "ISO-8859-1");
                }
                else {
                    url += "?PAN=" + URLEncoder.encode(activity.cardEntry.getEmulatedCard().getVirtualCardNumber(), "ISO-8859-1");
                }

                HttpResponse response       = httpClient.execute(new HttpGet(url));

                // Any status other than 200 leaves result null, so no balance is stored and only
                // the dialog is dismissed.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    result = EntityUtils.toString(response.getEntity());
                }
            }
            catch (IOException ioEx) {
            }

            if (result != null) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    String     balanceStr = resultJson.getString("balance");

                    // A missing "balance" key or a non-numeric value ends in the catches below and
                    // leaves the stored balance unchanged.
                    if ((balanceStr != null) && (balanceStr.length() > 0)) {
                        activity.card.setBalance(Double.parseDouble(balanceStr));

                        // The view changes are handed to the CardEmu handler rather than made from
                        // this thread.
                        CardEmu.getInstance().getHandler().post(new CardBalanceUpdater(this));
                    }
                }
                catch (JSONException jsonEx) {
                }
                catch (NumberFormatException numberEx) {
                }
            }

            // The isShowing check keeps a dialog that is already closed from being dismissed
            // again.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
