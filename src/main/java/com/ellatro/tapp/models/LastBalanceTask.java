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
 * The last balance task will query the web server for the last known balance for a card,
 * set it on the card and queue up a refresh of the card list.
 */
class LastBalanceTask implements Runnable {
	
	final Card card;
	final String pan;
	
	/**
	 * The card to query is specified here as is the virtual PAN associated with its account to query.
	 * @param card Card to query for last known balance
	 * @param pan Virtual PAN associated with the Tapp user's payment account
	 */
	LastBalanceTask(Card card, String pan) {
		this.card = card;
		this.pan = pan;
	}

	@Override
	public void run() {
		//Obtain last balance from server
		HttpResponse response;
		// Without a configured URL nothing is requested and the card keeps its current balance.
		if(card.lastBalanceUrl!=null && card.lastBalanceUrl.length()!=0)
		{
			String jsonResponse = null;
			HttpClient client = new DefaultHttpClient();
			try {
				String fullUrl = this.card.lastBalanceUrl;
				// The PAN is appended as a query parameter, using "&" when the URL already has a
				// query. For example, a URL ending "?x=1" gets "&PAN=<encoded>".
				if (this.card.lastBalanceUrl.contains("?"))
					fullUrl+="&PAN="+URLEncoder.encode(this.pan, "ISO-8859-1");
				else
					fullUrl+="?PAN="+URLEncoder.encode(this.pan, "ISO-8859-1");
				HttpGet get = new HttpGet(fullUrl);
				response = client.execute(get);
				// A non-200 status or an IOException leaves jsonResponse null, so the card is
				// silently left unchanged.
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
				//Parse the JSON response to obtain last balance
				try
				{
					JSONObject last = new JSONObject(jsonResponse);
					// getString throws JSONException when "balance" is missing. That case and an
					// unparseable number are both swallowed with no balance change and no refresh.
					String balStr = last.getString("balance");
					if(balStr!=null && balStr.length()>0)
					{
						//Set balance on card image
						card.setBalance(Double.parseDouble(balStr));
						// The balance is stored before the refresh is posted so the redrawn list
						// shows it. A refresh is posted only after a successful parse.
						CardEmu.getInstance().getHandler().post(new CardListRefreshTask(this));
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
