/*
 * Releases the orientation lock taken by showApprovalMessage when that dialog is cancelled; a null
 * activity is skipped, matching the null check made before locking.
 */
package com.ellatro.tapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellatro.cardemu.OrientationLock;

class MessageCancelListener implements DialogInterface.OnCancelListener {
	final ApprovalDialogs owner;
	final Activity activity;
	MessageCancelListener (ApprovalDialogs owner, Activity activity){this.owner=owner;this.activity=activity;}
	public void onCancel(DialogInterface dialog) {
		if (activity != null) {
			OrientationLock.unlockOrientation(activity);
		}
	}
}
