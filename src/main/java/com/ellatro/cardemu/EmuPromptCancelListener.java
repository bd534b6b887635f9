/*
 * A cancel listener that keeps the emulator and does nothing when the prompt is cancelled.
 */
package com.ellatro.cardemu;

import android.content.DialogInterface;

class EmuPromptCancelListener implements
		DialogInterface.OnCancelListener {
	final CardEmu emu;
	
	EmuPromptCancelListener(CardEmu emu) {
		this.emu = emu;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
