/*
 * Ok button of the wrong-length alert from PinSubmitListener; its empty body means pressing Ok
 * only closes the alert.
 */
package com.ellatro.tapp.helpers;

import android.content.DialogInterface;

class WrongPinOkListener implements android.content.DialogInterface.OnClickListener {
	final PinSubmitListener owner;
	WrongPinOkListener (PinSubmitListener owner){this.owner=owner;}
	public void onClick(DialogInterface dialog, int whichButton) {}
}
