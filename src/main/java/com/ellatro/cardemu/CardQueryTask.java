package com.ellatro.cardemu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ellatro.oauth.PrepareRequestTokenActivity;
import com.ellatro.virtualcard.Pin;

import java.io.IOException;

import oauth.signpost.OAuthConsumer;

/**
 * Sends an ApiRequest off the UI thread with whatever credentials CardEmu holds, mirroring
 * CardLoadTask with a query in place of a card id.
 */
public class CardQueryTask extends AsyncTask<IOException,Void,IOException> {

	private Activity activity=null;
	private CardTokenCallback callback=null;
	private ApiRequest query=null;
	private String token=null;
	private ProgressDialog progressDialog=null;
	CardEmu cardEmu=null;
	private String title=null;
	private String message=null;
	private PinTaskListener listener=null;
	private Bundle extras=null;
	
    private SharedPreferences prefs;    
	
    public CardQueryTask(Activity activity,Bundle extras,CardTokenCallback callback,PinTaskListener listener,
    		String title,String message,ApiRequest query) {
    	this.activity=activity;
    	this.callback=callback;
    	cardEmu=CardEmu.getInstance();
		// A true "auth" flag is reset in the caller's own bundle, so every intent later built from
		// extras carries auth=false.
		if(extras!=null&&extras.getBoolean("auth"))
			extras.putBoolean("auth", false);
		this.extras=extras;
		// Preferences come from the CardEmu context, not the activity; the stored "token" is read
		// once here.
		prefs=PreferenceManager.getDefaultSharedPreferences(cardEmu);
		token=prefs.getString("token",null);
    	this.title=title;
    	this.message=message;
    	this.query=query;
    	this.listener=listener;
    }

	protected IOException sendQuery(IOException... exeptions) {
		IOException error=null;
		try {
			// With refresh on, a missing pin stops the send. A consumer alone asks for a new pin
			// (SET_PIN); a stored token alone asks for the existing one (GET_PIN).
			if(cardEmu.isRefreshEnabled()) {
				if (cardEmu.getOauthConsumer()!=null&&cardEmu.getPin()==null)
					throw new IOException("SET_PIN");
				else if (token!=null&&cardEmu.getPin()==null)
					throw new IOException("GET_PIN");
			}
			// Credentials are tried in this order: consumer with pin, consumer alone, stored token
			// with pin. Anything else is BAD_CREDENTIAL.
			if(cardEmu.getOauthConsumer()!=null&&cardEmu.getPin()!=null) {
				query.sendWithPinAndConsumer(cardEmu.getPin(),cardEmu.getOauthConsumer());
			}
			else if(cardEmu.getOauthConsumer()!=null) {
				query.sendWithConsumer(cardEmu.getOauthConsumer());
			}
			else if(cardEmu.getOauthConsumer()==null&&token!=null&&cardEmu.getPin()!=null) {
				query.sendWithTokenAndPin(token, cardEmu.getPin());
			}
			else
				throw new IOException("BAD_CREDENTIAL");
		} catch (IOException exception) {
			// Send failures become the task result instead of propagating.
			error=exception;
		}		
		return error;
	}

    @Override
    protected void onPostExecute(IOException result) {
        handleResult(result);
    }

    protected void handleResult(IOException result) {
    	// Any exception from dismissing is ignored, including when the dialog was never created.
    	try {
		progressDialog.dismiss();		
    	} catch(Exception e) {}
		if(result==null) {
			// After a consumer-and-pin send, the consumer's value is saved as "token" and the
			// consumer dropped, so the next send takes the token-and-pin path.
			if(cardEmu.getPin()!=null&&cardEmu.getOauthConsumer()!=null) {
				token=cardEmu.getOauthConsumer().getToken();
				cardEmu.setOauthConsumer(null);
                SharedPreferences.Editor editor=prefs.edit();
                editor.putString("token", token);
                editor.commit();
			}			
			callback.onTokenReady(query);				
		}
		else {
			if(result.getMessage()==null)
				callback.onTokenError(result,query);
			else if(result.getMessage().equals("BAD_PARAM")) {
				cardEmu.setPin(null);
				token=null;
				cardEmu.setOauthConsumer(null);
                SharedPreferences.Editor editor=prefs.edit();
                editor.remove("token");
                editor.apply();
                callback.onTokenError(result,query);
				Intent intent=new Intent().setClass(
						activity, PrepareRequestTokenActivity.class);
				if(extras!=null)
					intent.putExtras(extras);				
				intent.putExtra("jsonQuery",query.getRequestData().toString());
				intent.putExtra("activity",activity.getClass().getCanonicalName());
				intent.putExtra("interface",callback.getClass().getCanonicalName());				
				intent.putExtra("title",title);
				intent.putExtra("message",message);
				activity.startActivity(intent);
				activity.finish();				
			}
			else if(result.getMessage().equals("BAD_CONSUMER")) {
				cardEmu.setPin(null);
				token=null;
				cardEmu.setOauthConsumer(null);
                SharedPreferences.Editor editor=prefs.edit();
                editor.remove("token");
                editor.apply();
                // In this branch the callback receives a null query.
                callback.onTokenError(result,null);
				Intent intent=new Intent().setClass(
						activity, PrepareRequestTokenActivity.class);
				if(extras!=null)
					intent.putExtras(extras);				
				intent.putExtra("jsonQuery",query.getRequestData().toString());
				intent.putExtra("activity",activity.getClass().getCanonicalName());
				intent.putExtra("interface",callback.getClass().getCanonicalName());				
				intent.putExtra("title",title);
				intent.putExtra("message",message);
				activity.startActivity(intent);
				activity.finish();				
			}
			else if(result.getMessage().equals("BAD_CREDENTIAL")) {
				cardEmu.setPin(null);
				token=null;
				cardEmu.setOauthConsumer(null);
                SharedPreferences.Editor editor=prefs.edit();
                editor.remove("token");
                editor.apply();
                callback.onTokenError(result,query);
				Intent intent=new Intent().setClass(
						activity, PrepareRequestTokenActivity.class);
				if(extras!=null)
					intent.putExtras(extras);				
				intent.putExtra("jsonQuery",query.getRequestData().toString());
				intent.putExtra("activity",activity.getClass().getCanonicalName());
				intent.putExtra("interface",callback.getClass().getCanonicalName());				
				intent.putExtra("title",title);
				intent.putExtra("message",message);
				activity.startActivity(intent);
				activity.finish();				
			}
			else if(result.getMessage().equals("NO_PIN")) {
				cardEmu.setPin(null);
				token=null;
                SharedPreferences.Editor editor=prefs.edit();
                editor.remove("token");
                editor.apply();
                try {
					PinTaskLauncher launcher=new PinTaskLauncher(activity,extras,callback,listener,
							CardQueryTask.class,title,message,query);
					launcher.showNoPinDialog();
				} catch (IOException e) {}		
			}
			else if(result.getMessage().equals("BAD_PIN")) {
				cardEmu.setPin(null);
                try {
					PinTaskLauncher launcher=new PinTaskLauncher(activity,extras,callback,
							listener,CardQueryTask.class,title,message,query);
					launcher.showBadPinDialog();
				} catch (IOException e) {}
			}	
			else if(result.getMessage().equals("SET_PIN")) {
				try {
					PinTaskLauncher launcher=new PinTaskLauncher(activity,extras,callback,
							listener,CardQueryTask.class,title,message,query);
					launcher.launchSetPin();
				} catch (IOException e) {}						
			}				
			else if(result.getMessage().equals("GET_PIN")) {
				cardEmu.setPin(null);				
				try {
					PinTaskLauncher launcher=new PinTaskLauncher(activity,extras,callback,
							listener,CardQueryTask.class,title,message,query);					
					launcher.launchGetPin();
				} catch (IOException e) {}						
			}						
			else
				callback.onTokenError(result,query);
		}				
	}			
    
	@Override
	protected IOException doInBackground(IOException... params) {
		return sendQuery(params);
	}
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so the user waits for the result. Its dismiss listener
        // releases the orientation lock taken below.
        progressDialog=new ProgressDialog(activity);
        if(title!=null)
        	progressDialog.setTitle(title);
        if(message!=null)
        	progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnDismissListener(
            		new CardQueryDismissListener(this));
        // The lock is keyed to the CardEmu instance, and CardQueryDismissListener unlocks that
        // same instance, so the count stays paired.
        OrientationLock.lockOrientation(cardEmu);
        progressDialog.show();
    }
}
