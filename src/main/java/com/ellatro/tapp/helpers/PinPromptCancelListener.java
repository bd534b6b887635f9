/*
 * Cancel handler for the wrong-length alert from PinSubmitListener; its empty body means
 * cancelling only closes the alert.
 */
package com.ellatro.tapp.helpers;

import android.content.DialogInterface;

class PinPromptCancelListener implements DialogInterface.OnCancelListener {
	final PinSubmitListener owner;
	PinPromptCancelListener (PinSubmitListener owner){this.owner=owner;}
	public void onCancel(DialogInterface dialog) {
		
	}
}
