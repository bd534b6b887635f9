/*
 * Checks a new PIN from two text fields and submits it. If the PIN is not exactly 4 characters, or
 * differs from the confirmation, both fields are cleared and an alert is shown. Otherwise the
 * entry dialog is dismissed, the PIN is saved in SettingsActivity.pendingPin and a SetPin request
 * runs as a CardQueryTask. The length check comes first, so a 3-character PIN reports the length
 * error even when both fields match.
 */
package com.ellatro.tapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ellatro.cardemu.ApiRequest;
import com.ellatro.cardemu.CardQueryTask;
import com.ellatro.tapp.dialogs.PinEntryDialogs;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class PinChangeClickListener implements View.OnClickListener {
    final SettingsActivity settingsActivity;

    final EditText pinField;
    final EditText confirmPinField;

    final Activity activity;
    final Dialog   dialog;

    PinChangeClickListener(SettingsActivity settings, EditText pin, EditText confirmPin, Activity activityInput, Dialog dialogInput) {
        settingsActivity = settings;

        pinField = pin;
        confirmPinField = confirmPin;

        activity = activityInput;
        dialog = dialogInput;
    }

    @Override
    public void onClick(View v) {
        // Only the character count of the field's text is tested here.
        if (pinField.getText().toString().length() != 4) {
            // Both fields are cleared so the user types the pair again from scratch after either
            // alert.
            pinField.setText("");
            confirmPinField.setText("");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setOnCancelListener(new PinLengthCancelListener(this));
            builder.setTitle("PIN Must Be 4 Numbers");
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new PinLengthOkListener(this));
            builder.create().show();
        }
        else if (!pinField.getText().toString().equals(confirmPinField.getText().toString())) {
            pinField.setText("");
            confirmPinField.setText("");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setOnCancelListener(new PinMismatchCancelListener(this));
            builder.setTitle("PINs Don't Match");
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new PinMismatchOkListener(this));
            builder.create().show();
        }
        else {
            // The entry dialog closes only on success; on either error it stays open behind the
            // alert.
            dialog.dismiss();

            // The PIN is kept on the settings activity, which is also the object handed to the
            // task below.
            settingsActivity.pendingPin = pinField.getText().toString();

            JSONObject request = new JSONObject();
            try {
                request.put("command", "SetPin");
                request.put("pin", settingsActivity.pendingPin);
            }
            catch (JSONException ex) {
            }

            new CardQueryTask(settingsActivity, settingsActivity.extras, settingsActivity, new PinEntryDialogs(), "Updating Pin",
                              "Updating Pin", new ApiRequest(request)).execute(new IOException[0]);
        }
    }
}
