package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;

/**
 * Releases the lock taken by showMessage when the user backs out.
 */
class ApprovalCancelListener implements DialogInterface.OnCancelListener {
	final ApprovalDialogs owner;
	final Activity activity;
	ApprovalCancelListener (ApprovalDialogs owner, Activity activity){this.owner=owner;this.activity=activity;}
	public void onCancel(DialogInterface dialog) {
		if (activity != null) {
			OrientationLock.unlockOrientation(activity);
		}
	}
}
