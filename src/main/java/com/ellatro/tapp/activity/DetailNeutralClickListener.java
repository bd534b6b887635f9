/*
 * Neutral button listener for a detail screen dialog; it does nothing beyond the dialog closing
 * itself.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class DetailNeutralClickListener implements DialogInterface.OnClickListener {
	final DetailActivity activity;
	
	DetailNeutralClickListener (DetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
