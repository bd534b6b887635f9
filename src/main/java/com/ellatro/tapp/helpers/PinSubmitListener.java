/*
 * Checks the PIN typed into the prompt against CardEmu's stored Pin and keeps a count of wrong
 * entries in the default shared preferences under "wrongPin". A length other than 4 clears the
 * field and shows an alert; the prompt stays open and the count is unchanged. A valid PIN resets
 * the count to 0 and calls onPinVerified. An invalid PIN shows an alert, raises the count and
 * calls onPinRejected.
 */
package com.ellatro.tapp.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.ellatro.cardemu.CardEmu;

class PinSubmitListener implements View.OnClickListener  {
	final PinPrompt owner;
	final EditText text;
	final Dialog dialog;
	PinSubmitListener (PinPrompt owner, EditText text, Dialog dialog){this.owner=owner;this.text=text;this.dialog=dialog;}
	public void onClick (View v) {
		if (text.getText().toString().length()!=4){
			text.setText("");
			AlertDialog.Builder a = new AlertDialog.Builder(owner.activity);
			a.setOnCancelListener(new PinPromptCancelListener(this));
			a.setTitle("PIN Must Be 4 Numbers");
			a.setCancelable(true);
			a.setPositiveButton("Ok", new WrongPinOkListener(this));
			a.create().show();
		} else {
			dialog.dismiss();   			//validate PIN
			// PinPrompt shows this prompt only when getPin() was non-null.
			if (CardEmu.getInstance().getPin().validatePin(text.getText().toString())){ //pin is valid
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CardEmu.getInstance()).edit();
				editor.putInt("wrongPin", 0);
				editor.commit();
				owner.callback.onPinVerified();	
			} else {
				AlertDialog.Builder a = new AlertDialog.Builder(owner.activity);
				a.setOnCancelListener(new InvalidPinCancelListener(this));
				a.setTitle("Invalid PIN");
				a.setCancelable(true);
				a.setPositiveButton("Ok", new InvalidPinOkListener(this));
				a.create().show();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CardEmu.getInstance());
   				int wrongPins = prefs.getInt("wrongPin", 0);
   				wrongPins++;
   				// The count goes 0, 1, 2 across failures. The third wrong PIN makes it 3, which
   				// resets the count, removes the stored token, clears the PIN and the OAuth
   				// consumer, and turns refresh off.
   				if (wrongPins>2){
   					SharedPreferences.Editor editor = prefs.edit();
   					editor.putInt("wrongPin", 0);
   					editor.putString("token", null);
   					editor.commit();
   					CardEmu.getInstance().setPin(null);
					CardEmu.getInstance().setRefreshEnabled(false);
					CardEmu.getInstance().setOauthConsumer(null);
   				} else {
   					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("wrongPin", wrongPins);
					editor.commit();
   				}
				owner.callback.onPinRejected();					
			}	
		}			
	}
}
