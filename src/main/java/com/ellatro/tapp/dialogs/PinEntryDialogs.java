/*
 * Shows the PIN dialogs for the PinTaskListener callbacks: onGetPin asks for a PIN once, and
 * onSetPin asks for a new one twice. Both do nothing for a null activity. Otherwise each builds a
 * non-cancelable dialog from a layout, locks orientation, shows it and wires its two buttons. The
 * confirm listeners store a Pin in CardEmu, the cancel listeners clear it and disable refresh, and
 * both kinds run finishTask; the dismiss listeners release the lock.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ellatro.cardemu.OrientationLock;
import com.ellatro.cardemu.PinTaskLauncher;
import com.ellatro.cardemu.PinTaskListener;
import com.tapp.R;

import java.io.IOException;

public class PinEntryDialogs implements PinTaskListener{

	@Override
	public void onGetPin(final Activity a, PinTaskLauncher callback, final AsyncTask<IOException, Void, IOException> finishTask) {
		if (a != null) {
		    
		    Dialog prompt = new Dialog(a);
		    LayoutInflater inflater = LayoutInflater.from(a);
		    View promptView = inflater.inflate(R.layout.getpinlayout, null);
			EditText pinbox = (EditText)promptView.findViewById(R.id.pin);
		    prompt.setTitle("Enter Your Pin");
		    prompt.setContentView(promptView);
		    // Only the layout's buttons can close the dialog, so PinEntryDismissListener is the
		    // one place the lock gets released.
		    prompt.setCancelable(false);
		    prompt.setCanceledOnTouchOutside(false);

		    prompt.setOnDismissListener(new PinEntryDismissListener(this, a));
		    OrientationLock.lockOrientation(a);
		    prompt.show();

		    Button confirm = (Button)prompt.findViewById(R.id.positiveButton);
			// Confirm and Cancel get the same finishTask, which an AsyncTask allows to execute
			// only once; each listener dismisses the dialog before executing it.
			confirm.setOnClickListener(new PinEntryConfirmListener(this, pinbox, callback, prompt, finishTask));

			Button cancel = (Button)prompt.findViewById(R.id.negativeButton);
			cancel.setOnClickListener(new PinEntryCancelListener(this, prompt, finishTask));
		}
	}

	@Override
	public void onSetPin(final Activity a, PinTaskLauncher callback, final AsyncTask<IOException, Void, IOException> finishTask) {
		if (a != null) {
			
		    Dialog prompt = new Dialog(a);
		    LayoutInflater inflater = LayoutInflater.from(a);
		    View promptView = inflater.inflate(R.layout.setpinlayout, null);
			EditText pin = (EditText)promptView.findViewById(R.id.pin);
			EditText pinagain = (EditText)promptView.findViewById(R.id.pinagain);
		    prompt.setTitle("Set A New Pin");
		    prompt.setContentView(promptView);
		    prompt.setCancelable(false);
		    prompt.setCanceledOnTouchOutside(false);

		    prompt.setOnDismissListener(new PinSetDismissListener(this, a));
		    if (a != null) {
		    	OrientationLock.lockOrientation(a);
		    }
		    prompt.show();

		    Button confirm = (Button)prompt.findViewById(R.id.positiveButton);
			confirm.setOnClickListener(new PinSetConfirmListener(this, pin, pinagain, callback, prompt, finishTask));

			Button cancel = (Button)prompt.findViewById(R.id.negativeButton);
			cancel.setOnClickListener(new PinSetCancelListener(this, prompt, finishTask));
		}
	}
}
