/*
 * Cancel handler for the Invalid PIN alert from PinSubmitListener; its empty body means cancelling
 * only closes the alert.
 */
package com.ellatro.tapp.helpers;

import android.content.DialogInterface;

class InvalidPinCancelListener implements DialogInterface.OnCancelListener {
	final PinSubmitListener owner;
	InvalidPinCancelListener (PinSubmitListener owner){this.owner=owner;}
	public void onCancel(DialogInterface dialog){}
}
