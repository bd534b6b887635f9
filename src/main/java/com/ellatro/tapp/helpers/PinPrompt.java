/*
 * Asks for the stored PIN and reports the outcome through PinCallback. showPinPrompt first turns
 * CardEmu refresh on. If no PIN is set, it calls onNoPinSet without showing any dialog. Otherwise
 * it shows a non-cancelable prompt whose Confirm goes to PinSubmitListener and whose Cancel goes
 * to PinPromptNegativeListener. Both fields are read by those listeners through their owner
 * reference.
 */
package com.ellatro.tapp.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ellatro.cardemu.CardEmu;
import com.tapp.R;

public class PinPrompt {

	Activity activity = null;
	PinCallback callback = null;
	
	public PinPrompt(Activity activity, PinCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}
	
	public void showPinPrompt() {
		
		CardEmu.getInstance().setRefreshEnabled(true);
		if (CardEmu.getInstance().getPin() == null) {
			callback.onNoPinSet();
		} else {
			
		
		    Dialog prompt = new Dialog(activity);
		    LayoutInflater inflater = LayoutInflater.from(activity);
		    View promptView = inflater.inflate(R.layout.getpinlayout, null);
			EditText pinbox = (EditText)promptView.findViewById(R.id.pin);
		    prompt.setTitle("Enter Your Pin");
		    prompt.setContentView(promptView);
		    prompt.setCancelable(false);
		    prompt.setCanceledOnTouchOutside(false);

		    prompt.setOnDismissListener(new PinPromptDismissListener(this));
		
		    // Unlike the prompts in PinEntryDialogs, this one takes no orientation lock.
		    prompt.show();

		    Button confirm = (Button)prompt.findViewById(R.id.positiveButton);
			confirm.setOnClickListener(new PinSubmitListener(this, pinbox, prompt));

			Button cancel = (Button)prompt.findViewById(R.id.negativeButton);
			cancel.setOnClickListener(new PinPromptNegativeListener(this, prompt));
		}
	}
}
