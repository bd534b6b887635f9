/*
 * Releases the orientation lock taken by onSetPin whenever its dialog is dismissed, by Confirm or
 * Cancel; a null activity is skipped.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;

class PinSetDismissListener implements DialogInterface.OnDismissListener {
	final PinEntryDialogs owner;
	final Activity activity;
	PinSetDismissListener (PinEntryDialogs owner, Activity activity){this.owner=owner;this.activity=activity;}
	public void onDismiss(DialogInterface d) {
		if (activity != null) {
			OrientationLock.unlockOrientation(activity);
		}
	}
}
