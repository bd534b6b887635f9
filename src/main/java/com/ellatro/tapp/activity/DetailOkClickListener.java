/*
 * Ok button listener for a detail screen dialog; it does nothing beyond the dialog closing itself.
 */
package com.ellatro.tapp.activity;

import android.content.DialogInterface;

class DetailOkClickListener implements DialogInterface.OnClickListener {
	final DetailActivity activity;
	
	DetailOkClickListener (DetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// nothing
	}
}
