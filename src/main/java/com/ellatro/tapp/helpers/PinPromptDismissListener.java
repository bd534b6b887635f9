/*
 * Dismiss handler for the PIN prompt; its empty body means closing the prompt triggers nothing
 * further.
 */
package com.ellatro.tapp.helpers;

import android.content.DialogInterface;

class PinPromptDismissListener implements DialogInterface.OnDismissListener {
	final PinPrompt owner;
	PinPromptDismissListener (PinPrompt owner){this.owner=owner;}
	public void onDismiss(DialogInterface d) {
		
	}
}
