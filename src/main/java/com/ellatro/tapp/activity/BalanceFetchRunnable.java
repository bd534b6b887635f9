/*
 * Fetches the card's balance over HTTP on a background thread. When a usable value arrives, it
 * stores the value on the card and posts a BalanceUpdateRunnable through CardEmu's handler. It
 * reaches the card through the refresh runnable that created it, and the posted update reads back
 * through this object's owner. A missing or empty URL, a non-200 status, an I/O error, malformed
 * JSON, a missing balance key or a non-numeric balance each end the run without any change.
 */
package com.ellatro.tapp.activity;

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

class BalanceFetchRunnable implements Runnable {
	final BalanceRefreshRunnable owner;

	BalanceFetchRunnable(BalanceRefreshRunnable refresh) {
		this.owner = refresh;
	}

	@Override
	public void run() {
		if (owner.activity.card.getUpdateBalanceUrl() == null || owner.activity.card.getUpdateBalanceUrl().length() == 0) {
			return;
		}
		HttpClient client;
		String responseString = null;
		try {
			client = new DefaultHttpClient();
			String url = owner.activity.card.getUpdateBalanceUrl();
			// Adds PAN as a further parameter when the URL already has a query, otherwise starts
			// one: base?a=1 becomes base?a=1&PAN=..., and a plain base becomes base?PAN=....
			if (url.contains("?")) {
			    url += "&PAN=" + URLEncoder.encode(owner.activity.card.getVirtualCardNumber(), "ISO-8859-1");
			} else {
				url += "?PAN=" + URLEncoder.encode(owner.activity.card.getVirtualCardNumber(), "ISO-8859-1");
			}

			// An unsupported encoding is an IOException, so it lands in the same catch as a
			// network failure.
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				responseString = EntityUtils.toString(response.getEntity());
			}
		} catch (IOException e) {
			// do nothing
		}
		if (responseString != null) {
			try {
				JSONObject root = new JSONObject(responseString);
				String balance = root.getString("balance");
				if (balance != null && balance.length() > 0) {
					// The balance is set before the update is posted, so the UI step reads the new
					// value.
					owner.activity.card.setBalance(Double.parseDouble(balance));
					CardEmu.getInstance().getHandler()
							.post(new BalanceUpdateRunnable(this));
				}
			} catch (JSONException e) {
				//do nothing
			} catch (NumberFormatException e) {
				//do nothing
			}
		}
	}
}
