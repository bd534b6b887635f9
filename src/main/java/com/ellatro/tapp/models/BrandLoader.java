/*
 * Fetches the brand list as JSON from the server, turns each entry into a BrandInfo appended to
 * CardRegistry.brands, then sets brandsLoaded and, if a refresh was already marked pending,
 * applies the brands to the cards. It runs on its own thread started by CardRegistry.initialize.
 */
package com.ellatro.tapp.models;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The brand loader asynchronously attempts to download a list of brand information from the server
 * and use it to update card information as it comes in.
 *
 */
final class BrandLoader implements Runnable {
	
	@Override
	public void run() {
		HttpResponse response;
		String jsonResponse = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet("https://www.cardhost.example/tappApp/BrandDetails");
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)  
			{  
				jsonResponse = EntityUtils.toString(response.getEntity());
			}  
		} catch (IOException ex) {
			//Do nothing
		} finally {
			client.getConnectionManager().shutdown();
		}
		try
		{
			// Null when the request threw or returned a non-200 status; then nothing is added and
			// brandsLoaded stays false.
			if(jsonResponse!=null)
			{
				JSONObject details = new JSONObject(jsonResponse);
				JSONArray brandList = details.getJSONArray("brands");
				for(short i = 0; i < brandList.length(); i++) {
					BrandInfo brand;
					JSONObject cardBrand = brandList.getJSONObject(i);
					// Only the exact string "true" enables the PAN; "TRUE" or "1" give false.
					if(cardBrand.getString("show_pan").equals("true"))
						brand = new BrandInfo(cardBrand.getString("brand_id"), true, cardBrand.getString("last_bal_url"), cardBrand.getString("update_bal_url"), cardBrand.getString("barcode"));
					else
						brand = new BrandInfo(cardBrand.getString("brand_id"), false, cardBrand.getString("last_bal_url"), cardBrand.getString("update_bal_url"), cardBrand.getString("barcode"));
					CardRegistry.brands.add(brand);
				}
				// Set before checking refreshPending so that a later markRefreshPending call sees
				// it and syncs by itself.
				CardRegistry.brandsLoaded=true;
				if(CardRegistry.refreshPending)
					CardRegistry.syncWithBrands();
			}
		} catch (JSONException jex)
		{
			//couldnt parse
		} 
	}
}
