/*
 * Shows a card message in a dialog with an OK button that can also be cancelled. The orientation
 * is locked first, and any dialog the emulator holds is dismissed and replaced. The cancel
 * listener releases the lock.
 */
package com.ellatro.cardemu;

import android.app.AlertDialog;

class MessageDialogTask implements Runnable {
	final CardEmu emu;
	final String message;

	MessageDialogTask(CardEmu emu, String message) {
		this.emu = emu;
		this.message = message;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(emu.activity);
		builder.setOnCancelListener(new MessageCancelListener(this));
		builder.setMessage(message);
		builder.setTitle("Card Message");
		builder.setPositiveButton("OK", null);
		builder.setCancelable(true);
		if (emu.activity != null) {
			OrientationLock.lockOrientation(emu.activity);
		}
		if (emu.getDialog() != null) {
			emu.getDialog().dismiss();
		}
		emu.setDialog(builder.create());
		emu.getDialog().show();
	}
}
