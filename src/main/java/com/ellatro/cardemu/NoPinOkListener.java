package com.ellatro.cardemu;

import android.content.DialogInterface;
import android.content.Intent;

import com.ellatro.oauth.PrepareRequestTokenActivity;

import java.io.IOException;

/**
 * OK on the no-pin dialog reports NO_PIN to whichever callback the launcher holds. It then
 * restarts authorisation and closes the current activity.
 */
class NoPinOkListener implements DialogInterface.OnClickListener {

	final PinTaskLauncher owner;
	
	NoPinOkListener(PinTaskLauncher owner) {
		this.owner=owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {	        		
    	OrientationLock.unlockOrientation(owner.activity);
		IOException error=new IOException("NO_PIN");
		if(owner.cardCallback!=null)
			owner.cardCallback.onCardError(error,owner.cardId);	
		else if(owner.callback!=null)
			owner.callback.onTokenError(error,owner.query);
		Intent intent=new Intent().setClass(
				owner.activity, PrepareRequestTokenActivity.class);
		if(owner.extras!=null)
			intent.putExtras(owner.extras);
		// A cardId is only set by the card-callback constructor and a query only by the
		// token-callback one, so each branch reads the callback it was built with.
		if(owner.cardId!=null) {
			intent.putExtra("cardId",owner.cardId);
			intent.putExtra("interface",owner.cardCallback.getClass().getCanonicalName());				
		}
		if(owner.query!=null&&owner.query.getRequestData()!=null) {
			intent.putExtra("jsonQuery",owner.query.getRequestData().toString());
			intent.putExtra("interface",owner.callback.getClass().getCanonicalName());				
		}		
		intent.putExtra("title",owner.title);
		intent.putExtra("message",owner.message);
		intent.putExtra("activity",owner.activity.getClass().getCanonicalName());
		owner.activity.startActivity(intent);
		owner.activity.finish();				
	}

}
