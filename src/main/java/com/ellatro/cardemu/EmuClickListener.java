/*
 * A click listener that keeps the emulator and does nothing when a button is pressed.
 */
package com.ellatro.cardemu;

import android.content.DialogInterface;

class EmuClickListener implements DialogInterface.OnClickListener {
	final CardEmu emu;

	EmuClickListener(CardEmu emu) {
		this.emu = emu;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
