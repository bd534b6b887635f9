/*
 * Builds and shows a yes/no dialog that carries a card's message; it runs as a Runnable. The Yes
 * and No listeners send the answer to the card. The back key cannot dismiss the dialog. The screen
 * orientation is locked before the dialog is shown. Any dialog the emulator already holds is
 * dismissed and replaced, so at most one emulator dialog stays open.
 */
package com.ellatro.cardemu;

import android.app.AlertDialog;

import com.ellatro.virtualcard.VirtualCard;

class ApprovalDialogTask implements Runnable {
	final CardEmu emu;
	final VirtualCard card;
	final String message;

	ApprovalDialogTask(CardEmu emu, VirtualCard card, String message) {
		this.emu = emu;
		this.card = card;
		this.message = message;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(emu.activity);
		builder.setOnCancelListener(new ApprovalCancelListener(this));
		builder.setMessage(message);
		builder.setTitle("Card Message");
		builder.setPositiveButton("Yes", new ApproveClickListener(this));
		builder.setNegativeButton("No", new DenyClickListener(this));
		builder.setCancelable(false);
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
