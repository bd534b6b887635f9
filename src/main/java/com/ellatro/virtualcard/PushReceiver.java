package com.ellatro.virtualcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the card service's push messages ({cardId, message}) and hands them to PendingMessages,
 * which delivers each to its card's agent or keeps it until the card is loaded.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String cardId = intent.getStringExtra("cardId");
		String message = intent.getStringExtra("message");
		if ((cardId == null) || (message == null))
			return;
		try {
			JSONObject json = new JSONObject();
			json.put("cardId", cardId);
			json.put("message", message);
			PendingMessages.dispatchMessage(context.getApplicationContext(), json.toString());
		} catch (JSONException e) {
			// Not a card message.
		}
	}
}
