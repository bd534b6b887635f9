/*
 * Cancel button of the PIN prompt: it closes the dialog, then reports the cancel through
 * onPinRejected, as PinCallback describes.
 */
package com.ellatro.tapp.helpers;

import android.app.Dialog;
import android.view.View;

class PinPromptNegativeListener implements View.OnClickListener {
	final PinPrompt owner;
	final Dialog dialog;
	PinPromptNegativeListener (PinPrompt owner, Dialog dialog){this.owner=owner;this.dialog=dialog;}
	public void onClick (View v) {
		dialog.dismiss();
		owner.callback.onPinRejected();
	}
}
