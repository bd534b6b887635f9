/*
 * Confirm button of the get-PIN prompt. Only the length is checked here, so an entry of, say, 5
 * digits is cleared and a message is shown while the prompt stays open.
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

class PinEntryConfirmListener implements View.OnClickListener  {
	final PinEntryDialogs owner;
	final EditText pinText;
	final PinTaskLauncher launcher;
	final Dialog dialog;
	final AsyncTask task;
	PinEntryConfirmListener (PinEntryDialogs owner, EditText pinText, PinTaskLauncher launcher, Dialog dialog, AsyncTask task){this.owner=owner;this.pinText=pinText;this.launcher=launcher;this.dialog=dialog;this.task=task;}
	public void onClick (View v) {
		if (pinText.getText().toString().length()!=4){
			pinText.setText("");
			launcher.showMessage("PIN Must Be 4 Numbers");
		} else {				//validate PIN
			// If the Pin constructor throws IOException, setPin and dismiss are both skipped, so
			// the prompt stays open for another try and finishTask does not run.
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
