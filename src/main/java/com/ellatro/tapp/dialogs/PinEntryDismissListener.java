/*
 * Releases the orientation lock taken by onGetPin each time its dialog is dismissed, by Confirm or
 * Cancel alike; onGetPin builds the dialog only for a non-null activity.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;

class PinEntryDismissListener implements DialogInterface.OnDismissListener {
	final PinEntryDialogs owner;
	final Activity activity;
	PinEntryDismissListener (PinEntryDialogs owner, Activity activity){this.owner=owner;this.activity=activity;}
	public void onDismiss(DialogInterface d) {
		OrientationLock.unlockOrientation(activity);
	}
}
