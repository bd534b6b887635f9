/*
 * Describes one kind of card operation, the condition that ends its wait, and its progress dialog.
 * runAsync starts at most one OperationRunner at a time. The runner polls isAvailableFor and calls
 * startProgress, which posts a ProgressTask to the emulator's handler and blocks until that task
 * has run. Release and cancellation go through pendingTask, which the runner thread and the UI
 * thread share.
 */
package com.ellatro.cardemu;

public class CardOperation {
	private boolean enabled = false;
	private boolean running = false;
	private boolean exclusiveBusy = false;
	private boolean exclusiveRemote = false;
	private volatile ProgressTask pendingTask = null;
	private boolean activeFlag = false;
	private boolean autoRetry = false;
	private String title = null;
	private String message = null;
	private boolean cancelable = false;
	private boolean touchOutsideCancelable = false;
	short code = 0;
	
	public CardOperation(short code, String title, String message, boolean cancelable, boolean touchOutsideCancelable, boolean autoRetry) {
		activeFlag = true;
		this.code = code;
		this.title = title;
		this.message = message;
		this.cancelable = cancelable;
		this.touchOutsideCancelable = touchOutsideCancelable;
		this.autoRetry = autoRetry;
	}

	public CardOperation(short code, String title, String message, boolean cancelable, boolean touchOutsideCancelable, boolean autoRetry, boolean exclusiveBusy, boolean exclusiveRemote) {
		activeFlag = true;
		this.code = code;
		this.title = title;
		this.message = message;
		this.cancelable = cancelable;
		this.touchOutsideCancelable = touchOutsideCancelable;
		this.autoRetry = autoRetry;
		this.exclusiveBusy = exclusiveBusy;
		this.exclusiveRemote = exclusiveRemote;
	}
	
	/**
	 * Blocks the caller, polling every 10 ms, until the posted task has run or releaseFor has
	 * cleared it. It returns null if the post fails or the task was released.
	 */
	synchronized final ProgressTask startProgress(CardCommand card, String title, String message, boolean cancelable, boolean touchOutsideCancelable) {
		pendingTask = new ProgressTask(this, card, title, message, cancelable, touchOutsideCancelable);
		if (CardEmu.getInstance().getHandler().post(pendingTask)) {
			ProgressTask task;
			while ((task = pendingTask) != null && !task.isDone()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}	
			}
		} else {
			pendingTask = null;
		}
		return pendingTask;
	}
	
	/**
	 * An exclusiveBusy operation is available once the card's busy flag is clear, and an
	 * exclusiveRemote one once the remote flag is clear. Any other operation needs enable(). For
	 * example, busyOperation stays unavailable while getBusyFlag() is true.
	 */
	final boolean isAvailableFor(CardCommand card) {
		boolean available = true;
		if (exclusiveBusy) {
			if (card.getBusyFlag()) {
				available = false;
			}
		} else if (exclusiveRemote) {
			if (card.getDoRemoteTransactionFlag()) {
				available = false;
			}
		} else {
			if (!enabled) {
				available = false;
			}
		}
		return available;
	}
	
	/**
	 * ProgressTask.cancel calls this when no dialog was built. It clears the task so the runner
	 * can start another, and it reports the pending code.
	 */
	final void releaseFor(CardCommand card) {
		if (pendingTask != null) {
			pendingTask = null;
			card.notifyOperationPending(this);
		}
	}

	final void resetEnabled() {
		if (!exclusiveBusy && !exclusiveRemote) {
			enabled = false;
		}
	}
	
	private void markRunning() {
		running = true;
	}
	
	final void markStopped() {
		running = false;
	}
	
	private boolean isRunning() {
		return running;
	}
	
	/**
	 * Has no effect on exclusive operations, whose availability comes from the card's flags.
	 */
	public void enable() {
		if (!exclusiveBusy && !exclusiveRemote) {
			enabled = true;
		}
	}
	
	/**
	 * A call made while a runner is active is ignored; the runner clears running through
	 * markStopped when it finishes.
	 */
	public void runAsync(CardCommand card) {
		if (!isRunning()) {
			markRunning();
			new Thread(new OperationRunner(this, card, activeFlag, autoRetry, title, message, cancelable, touchOutsideCancelable)).start();
		}
	}
	
	public void cancelProgress() {
		if (pendingTask != null) {
			pendingTask.cancel();
		}
	}
	
	public ProgressTask getProgress() {
		return pendingTask;
	}
}
