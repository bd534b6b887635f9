/*
 * Confirm handler that asks the server to disable the shown card. It builds a JSON request with
 * command "DisableCard" and the card id as a string. It then runs a CardQueryTask titled "Delete
 * Card" with the message "Deleting Card", passing the detail activity, its extras and a new
 * PinEntryDialogs.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

import com.ellatro.cardemu.ApiRequest;
import com.ellatro.cardemu.CardQueryTask;
import com.ellatro.tapp.dialogs.PinEntryDialogs;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class DisableCardClickListener implements DialogInterface.OnClickListener {
    final DetailActivity activity;

    DisableCardClickListener(DetailActivity input) {
        activity = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        JSONObject request = new JSONObject();
        try {
            request.put("command", "DisableCard");
            request.put("id", activity.card.getCardId()+"");
        }
        catch (JSONException ex) {
        }

        new CardQueryTask(activity, activity.extras, activity, new PinEntryDialogs(), "Delete Card", "Deleting Card", new ApiRequest(request)).execute(new IOException[0]);
    }
}
