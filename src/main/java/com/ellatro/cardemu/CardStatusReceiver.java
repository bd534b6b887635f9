/*
 * Handles a broadcast. When no card is current, the card is not activated, or the card is busy, it
 * shows an OK dialog that says which. Any dialog the emulator holds is dismissed and replaced
 * first.
 */
package com.ellatro.cardemu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CardStatusReceiver extends BroadcastReceiver {
	final CardEmu emu;

	CardStatusReceiver(CardEmu emu) {
		this.emu = emu;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (emu.getVirtualCard() == null || !emu.getVirtualCard().isActivated() ||
			emu.getVirtualCard().isBusy()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(emu);
		    builder.setOnCancelListener(new StatusCancelListener(this));
		    // A busy card gets the busy title even if it is not activated, and a null card gets
		    // the no-card title.
		    if (emu.getVirtualCard() != null && emu.getVirtualCard().isBusy()) {
		    	builder.setTitle("The card is currently busy");
		    } else {
		    	builder.setTitle("There is no card activated");
		    }
		    builder.setCancelable(true);
		    builder.setPositiveButton("Ok", new StatusClickListener(this));	        
		    if (emu.dialog != null) {
		    	emu.dialog.dismiss();
		    }
		    emu.dialog = builder.create();
		    emu.dialog.show();
		}
	}

}
