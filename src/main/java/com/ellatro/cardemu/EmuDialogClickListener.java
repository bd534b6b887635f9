/*
 * A click listener that keeps the emulator and does nothing when a dialog button is pressed.
 */
package com.ellatro.cardemu;

import android.content.DialogInterface;

class EmuDialogClickListener implements DialogInterface.OnClickListener {
	final CardEmu emu;

	EmuDialogClickListener(CardEmu emu) {
		this.emu = emu;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
