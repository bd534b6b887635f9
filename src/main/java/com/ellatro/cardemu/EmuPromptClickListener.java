/*
 * A click listener that keeps the emulator and does nothing when a prompt button is pressed.
 */
package com.ellatro.cardemu;

import android.content.DialogInterface;

class EmuPromptClickListener implements DialogInterface.OnClickListener {
	final CardEmu emu;
	
	EmuPromptClickListener(CardEmu emu) {
		this.emu = emu;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int button) {
	}
}
