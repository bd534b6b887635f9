/*
 * Cancel button of the get-PIN prompt. Dismissing the dialog lets PinEntryDismissListener unlock
 * orientation. The listener then clears the stored PIN, turns refresh off and runs finishTask, if
 * given, with no parameters.
 */
package com.ellatro.tapp.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;

import com.ellatro.cardemu.CardEmu;

import java.io.IOException;

class PinEntryCancelListener implements View.OnClickListener {
	final PinEntryDialogs owner;
	final Dialog dialog;
	final AsyncTask task;
	PinEntryCancelListener (PinEntryDialogs owner, Dialog dialog, AsyncTask task){this.owner=owner;this.dialog=dialog;this.task=task;}
	public void onClick (View v) {
		dialog.dismiss();
		CardEmu.getInstance().setPin(null);
		CardEmu.getInstance().setRefreshEnabled(false);
		if (task != null) {
			task.execute(new IOException[0]);
		}
	}
}
