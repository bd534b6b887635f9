package com.ellatro.tapp.models;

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

/**
 * The update balance task will query the web server for an up to date balance for a card,
 * set it on the card and queue up a refresh of the card list.
 */
class UpdateBalanceTask implements Runnable {
	
	final Card card;
	final String pan;
	
	/**
	 * The card to query is specified here as is the virtual PAN associated with its account to query.
	 * @param card Card to query for a new balance
	 * @param pan Virtual PAN associated with the Tapp user's payment account
	 */
	UpdateBalanceTask(Card card, String pan)
	{
		this.card = card;
		this.pan = pan;
	}

	@Override
	public void run() {
		//Obtain up to date balance from server
		HttpResponse response;
		// A null or empty update URL skips the request entirely.
		if(card.updateBalanceUrl!=null && card.updateBalanceUrl.length()!=0)
		{
			String jsonResponse = null;
			HttpClient client = new DefaultHttpClient();
			try {
				String fullUrl = this.card.updateBalanceUrl;
				// The PAN is added as a form-encoded query parameter, joined with "&" if the URL
				// already carries a query string, otherwise with "?".
				if (this.card.updateBalanceUrl.contains("?"))
					fullUrl+="&PAN="+URLEncoder.encode(this.pan, "ISO-8859-1");
				else
					fullUrl+="?PAN="+URLEncoder.encode(this.pan, "ISO-8859-1");
				HttpGet get = new HttpGet(fullUrl);
				response = client.execute(get);
				// Only a 200 response is read. Other statuses and I/O errors leave jsonResponse
				// null and the balance untouched.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)  
		        {  
					jsonResponse = EntityUtils.toString(response.getEntity());
		        }  
			} catch (IOException ex) {
				//Do nothing
			} finally {
				client.getConnectionManager().shutdown();
			}
			if(jsonResponse!=null)
			{
				//Parse the JSON response to obtain the balance
				try
				{
					JSONObject update = new JSONObject(jsonResponse);
					// A missing "balance" key throws JSONException. A non-numeric value throws
					// NumberFormatException. Both end quietly without updating the card.
					String balStr = update.getString("balance");
					if(balStr!=null && balStr.length()>0)
					{
						//Set balance on card image
						card.setBalance(Double.parseDouble(balStr));
						// The refresh is queued only after setBalance, so the GUI thread renders
						// the new value.
						CardEmu.getInstance().getHandler().post(new UpdateRefreshTask(this));
					}
				} catch (JSONException jex)
				{
					//couldnt parse
				} catch (NumberFormatException nfe)
				{
					//couldnt parse as number
				}
			}
		}
	}
}
