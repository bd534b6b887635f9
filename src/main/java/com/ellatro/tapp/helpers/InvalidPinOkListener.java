/*
 * Ok button of the Invalid PIN alert from PinSubmitListener; its empty body means pressing Ok only
 * closes the alert.
 */
package com.ellatro.tapp.helpers;

import android.content.DialogInterface;

class InvalidPinOkListener implements android.content.DialogInterface.OnClickListener {
	final PinSubmitListener owner;
	InvalidPinOkListener (PinSubmitListener owner){this.owner=owner;}
	public void onClick(DialogInterface dialog, int whichButton) {}
}
