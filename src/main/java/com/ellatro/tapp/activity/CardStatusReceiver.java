/*
 * Broadcast receiver for the redemption screen that acts only when no card can be used. That
 * covers a missing CardEmu instance, no virtual card, a card that is not activated, or a busy
 * card. In those cases it replaces the activity's current dialog with a cancelable alert that
 * names the reason, and it vibrates the device three times on a new thread. In every other case it
 * does nothing.
 */
package com.ellatro.tapp.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ellatro.cardemu.CardEmu;

class CardStatusReceiver extends BroadcastReceiver {
	final RedemptionActivity activity;
	
	CardStatusReceiver (RedemptionActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (CardEmu.getInstance() == null || CardEmu.getInstance().getVirtualCard() == null
				|| CardEmu.getInstance().getVirtualCard().isActivated() == false
				|| CardEmu.getInstance().getVirtualCard().isBusy()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setOnCancelListener(new CardStatusCancelListener(this));
			// The busy title is used only when an instance and a card exist; every other failing
			// case, including a missing instance, reports that no card is activated.
			if (CardEmu.getInstance() != null && CardEmu.getInstance().getVirtualCard() != null && CardEmu.getInstance().getVirtualCard().isBusy()) {
				builder.setTitle("The card is currently busy");
			} else {
				builder.setTitle("There is no card activated");
			}
			builder.setCancelable(true)
			      .setPositiveButton("Ok", new CardStatusOkListener(this));
			// The previous dialog is closed before its reference in activity.dialog is
			// overwritten, so only one status dialog stays open.
			if (activity.dialog != null) {
				activity.dialog.dismiss();
			}
			
			activity.dialog = builder.create();
			activity.dialog.show();
			new Thread(new ActivateCardRunnable(this, context)).start();
		}
	}
}
