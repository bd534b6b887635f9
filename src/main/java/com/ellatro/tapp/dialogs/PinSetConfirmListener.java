/*
 * Confirm button of the set-PIN prompt, with checks in order: first a length other than 4, then a
 * mismatch such as 1234 against 1243. Each failed check clears both fields and shows a message
 * while the prompt stays open.
 */
package com.ellatro.tapp.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.ellatro.cardemu.CardEmu;
import com.ellatro.cardemu.PinTaskLauncher;
import com.ellatro.virtualcard.Pin;

import java.io.IOException;

class PinSetConfirmListener implements View.OnClickListener  {
	final PinEntryDialogs owner;
	final EditText pinText;
	final EditText pinAgainText;
	final PinTaskLauncher launcher;
	final Dialog dialog;
	final AsyncTask task;
	PinSetConfirmListener (PinEntryDialogs owner, EditText pinText, EditText pinAgainText, PinTaskLauncher launcher, Dialog dialog, AsyncTask task){this.owner=owner;this.pinText=pinText;this.pinAgainText=pinAgainText;this.launcher=launcher;this.dialog=dialog;this.task=task;}
	public void onClick (View v) {
		if (pinText.getText().toString().length()!=4){
			pinText.setText("");
			pinAgainText.setText("");
			launcher.showMessage("PIN Must Be 4 Numbers");
		} else if (!pinText.getText().toString().equals(pinAgainText.getText().toString())){
			pinText.setText("");
			pinAgainText.setText("");
			launcher.showMessage("PINs Don't Match");
		} else {		//validate PIN
			// For 1234 entered twice, a Pin is stored, the dialog is dismissed and finishTask
			// runs. If the Pin constructor throws IOException, nothing is stored or dismissed.
			try {
				CardEmu.getInstance().setPin(new Pin(pinText.getText().toString()));
				dialog.dismiss();
				if (task != null) {
					task.execute(new IOException[0]);
				}
			} catch (IOException ioe){
				launcher.showMessage("Invalid Pin");
			}
		}			
	}
}
