package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;

/**
 * Releases the lock taken by showMessage when the dialog closes, by OK or by backing out.
 */
class ApprovalCancelListener implements DialogInterface.OnDismissListener {
	final ApprovalDialogs owner;
	final Activity activity;
	ApprovalCancelListener (ApprovalDialogs owner, Activity activity){this.owner=owner;this.activity=activity;}
	public void onDismiss(DialogInterface dialog) {
		if (activity != null) {
			OrientationLock.unlockOrientation(activity);
		}
	}
}
