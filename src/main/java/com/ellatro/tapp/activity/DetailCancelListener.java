/*
 * Cancel listener for a detail screen dialog; it does nothing, so cancelling only closes the
 * dialog.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class DetailCancelListener implements DialogInterface.OnCancelListener {
	final DetailActivity activity;
	
	DetailCancelListener (DetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// do nothing
	}
}
