/*
 * Runs on the emulator's handler to show an operation's progress dialog, and marks itself done so
 * the waiting startProgress can return. The owning CardOperation holds it as pendingTask. cancel
 * either dismisses the dialog or, when none was built, releases the task through the owner.
 */
package com.ellatro.cardemu;

import android.app.ProgressDialog;

class ProgressTask implements Runnable {
	final CardOperation owner;
	private ProgressDialog dialog = null;
	private String title = null;
	private String message = null;
	private boolean cancelable = false;
	private boolean outsideCancelable = false;
	private volatile boolean done = false;
	CardCommand card;
	private boolean visible = true;
	
	ProgressTask(CardOperation owner, CardCommand card, String title, String message, boolean cancelable, boolean outsideCancelable) {
		this.owner = owner;
		this.title = title;
		this.message = message;
		this.cancelable = cancelable;
		this.outsideCancelable = outsideCancelable;
		// Touch-outside cancelling implies cancelable; for example, the flags (false, true) become
		// (true, true).
		if (this.outsideCancelable) {
			this.cancelable = true;
		}
		this.card = card;
	}
	
	final boolean isDone() {
		return done;
	}
	
	/**
	 * Clearing visible stops a task that has not run yet from showing its dialog. Without a
	 * dialog, the owner drops the task and reports it as pending.
	 */
	final void cancel() {
		visible = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		} else {
			owner.releaseFor(card);
		}
	}
	
	@Override
	public void run() {
		card.notifyOperationProgress(owner);
	    // A dialog is built only when an activity exists and the operation's code bit is clear in
	    // the callback flags. For example, flags of 32 skip the transacting dialog but still send
	    // progress code 25.
	    if (CardEmu.getInstance().getActivity() != null && (CardEmu.getInstance().getCallbackFlags() & owner.code) == 0) {
			dialog = new ProgressDialog(CardEmu.getInstance().getActivity());
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(outsideCancelable);
		    dialog.setOnDismissListener(new DialogDismissListener(this));
			if (visible) {
			    if (CardEmu.getInstance().getActivity() != null) {
			    	OrientationLock.lockOrientation(CardEmu.getInstance().getActivity());
			    }
				dialog.show();
			}
		}
		// done is set last, so startProgress returns only after the dialog is shown or skipped.
		done = true;
	}

}
