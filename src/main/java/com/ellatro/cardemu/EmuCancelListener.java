/*
 * A cancel listener that keeps the emulator and does nothing when the dialog is cancelled.
 */
package com.ellatro.cardemu;

import android.content.DialogInterface;

class EmuCancelListener implements DialogInterface.OnCancelListener {
	final CardEmu emu;

	EmuCancelListener(CardEmu emu) {
		this.emu = emu;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

}
