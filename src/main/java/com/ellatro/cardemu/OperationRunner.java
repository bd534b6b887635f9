/*
 * Runs one card operation on its own thread. It reports the start, then polls every 10 ms until
 * the operation is available for the card, showing a progress dialog while it waits. At the end it
 * dismisses the progress, resets the operation and reports the end.
 */
package com.ellatro.cardemu;

class OperationRunner implements Runnable {
	final CardOperation operation;
	private boolean autoRetry = false;
	private String title = null;
	private String message = null;
	private boolean cancelable = false;
	private boolean touchOutsideCancelable = false;
	private boolean activeFlag = false;
	/**
	 * Set once a progress task has been started, so the loop does not post another one while that
	 * one is up.
	 */
	private boolean waiting = false;
	private CardCommand card;

	/**
	 * activeFlag and autoRetry are the operation's; both its constructors set activeFlag true.
	 */
	OperationRunner(CardOperation operation, CardCommand card, boolean activeFlag, boolean autoRetry, String title, String message, boolean cancelable, boolean touchOutsideCancelable) {
		this.operation = operation;
	    this.card = card;
	    this.autoRetry = autoRetry;
	    this.title = title;
	    this.message = message;
	    this.cancelable = cancelable;
		this.touchOutsideCancelable = touchOutsideCancelable;
	    this.activeFlag = activeFlag;
	}
	
	@Override
	public void run() {
		card.onOperationStarted(operation);
		// Availability is checked again on each pass, so the runner ends about 10 ms after
		// enable() is called or the card's flags allow it.
		while (!operation.isAvailableFor(card)) { 
			if (activeFlag) {
				if (autoRetry) {
					// With autoRetry, progress appears only while the card is activated. It is
					// cancelled once the card is no longer activated and the task has run.
					if (card.isActivated() && operation.getProgress() == null && !waiting) {
						operation.startProgress(card, title, message, cancelable, touchOutsideCancelable);
						if (operation.getProgress() != null) {
							waiting = true;
						}
					}
					if (!card.isActivated() && operation.getProgress() != null && operation.getProgress().isDone()) {
						operation.cancelProgress();
						waiting = false;						
					}
				} else {
					// Without autoRetry, progress starts once, whatever the card's state. If the
					// post fails, waiting stays false and the next pass tries again.
					if (operation.getProgress() == null && !waiting) {
						operation.startProgress(card, title, message, cancelable, touchOutsideCancelable);
						if (operation.getProgress() != null) {
							waiting = true;
						}
					}
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}	
		}
		// Progress that has already run is dismissed; a task still queued is left in place.
		if (activeFlag) {
			if (operation.getProgress() != null && operation.getProgress().isDone()) {
				operation.cancelProgress();
				waiting = false;						
			}
		}
		// Clearing enabled first makes the next run wait for a new enable(). markStopped then lets
		// runAsync start again, and the end code is reported last.
		operation.resetEnabled();
		operation.markStopped();
		card.onOperationEnded(operation);
	}
}
