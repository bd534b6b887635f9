package com.ellatro.cardemu;

import android.content.DialogInterface;

/**
 * Releases the orientation lock taken in ProgressTask.run and the operation's pending task once
 * the progress dialog closes.
 */
class DialogDismissListener implements DialogInterface.OnDismissListener {
	final ProgressTask owner;

	DialogDismissListener(ProgressTask owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (CardEmu.getInstance().getActivity() != null) {
			OrientationLock.unlockOrientation(CardEmu.getInstance().getActivity());
		}
		owner.owner.releaseFor(owner.card);
	}
}
