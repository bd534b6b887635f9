/*
 * Releases the orientation lock when the message dialog is cancelled, and does nothing if the
 * emulator has no activity.
 */
package com.ellatro.cardemu;

import android.content.DialogInterface;

class MessageCancelListener implements DialogInterface.OnCancelListener {
	final MessageDialogTask outer;

	MessageCancelListener(MessageDialogTask outer) {
		this.outer = outer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (outer.emu.activity != null) {
			OrientationLock.unlockOrientation(outer.emu.activity);
		}
	}
}
