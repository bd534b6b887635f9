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
 * Loads an EmulatedCard off the UI thread using whatever credentials CardEmu holds. A null result
 * means success; an IOException whose message is a code picks the recovery path.
 */
public class CardLoadTask extends AsyncTask<IOException,Void,IOException> {

	Activity activity=null;
	private CardLoadCallback callback=null;
	private String cardId=null;
	private EmulatedCard card=null;
	private String token=null;
	private ProgressDialog progressDialog=null;
	private CardEmu cardEmu=null;
	private String title=null;
	private String message=null;
	private PinTaskListener listener=null;
	private Bundle extras=null;
	
    private SharedPreferences prefs;
	
	/**
	 * The stored "token" is read once here, so a token saved later by another task is not seen by
	 * this instance.
	 */
	public CardLoadTask(Activity activity,Bundle extras,CardLoadCallback callback,PinTaskListener listener,
    		String title,String message,String cardId) {
		this.activity=activity;
		this.callback=callback;
		// A true "auth" flag is reset in the caller's own bundle, so every intent later built from
		// extras carries auth=false.
		if(extras!=null&&extras.getBoolean("auth"))
			extras.putBoolean("auth", false);
		this.extras=extras;
		cardEmu=CardEmu.getInstance();
		this.cardId=cardId;
		this.title=title;
		this.message=message;
		this.listener=listener;
		prefs=PreferenceManager.getDefaultSharedPreferences(activity);
		token=prefs.getString("token",null);
	}

	protected IOException loadCard(IOException... exeptions) {
		IOException error=null;
        // Cleared first so a failed attempt never hands back a card from an earlier run.
        card=null;
        try {
			// With refresh on, a missing pin stops the load. A consumer alone asks for a new pin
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
				card=new EmulatedCard(activity, cardId,cardEmu.getPin(),cardEmu.getOauthConsumer());
			}
			else if(cardEmu.getOauthConsumer()!=null) {
				card=new EmulatedCard(activity, cardId,cardEmu.getOauthConsumer());
			}
			else if(cardEmu.getOauthConsumer()==null&&token!=null&&cardEmu.getPin()!=null) {
				card=new EmulatedCard(activity, cardId,token, cardEmu.getPin());
			}
			else
				throw new IOException("BAD_CREDENTIAL");
		} catch (IOException exception) {
			// Failures, including any thrown by the EmulatedCard constructor, become the task
			// result instead of propagating.
			error=exception;
		}		
		return error;					
	}

	protected void handleResult(IOException result) {
		// Any exception from dismissing is ignored, including when the dialog was never created.
		try {
		progressDialog.dismiss();		
		} catch(Exception e) {}
		if(result==null) {
			// After a consumer-and-pin load, the consumer's value is saved as "token" and the
			// consumer dropped, so the next load takes the token-and-pin path.
			if(cardEmu.getPin()!=null&&cardEmu.getOauthConsumer()!=null) {
				token=cardEmu.getOauthConsumer().getToken();
				cardEmu.setOauthConsumer(null);
                SharedPreferences.Editor editor=prefs.edit();
                editor.putString("token", token);
                editor.commit();
			}
			callback.onCardLoaded(card);				
		}
		else {
			if(result.getMessage()==null)
				callback.onCardError(result, cardId);
			else if(result.getMessage().equals("BAD_PARAM")) {
				cardEmu.setPin(null);
				token=null;
				cardEmu.setOauthConsumer(null);
                SharedPreferences.Editor editor=prefs.edit();
                editor.remove("token");
                editor.apply();
                callback.onCardError(result, cardId);
				Intent intent=new Intent().setClass(
						activity, PrepareRequestTokenActivity.class);
				if(extras!=null)
					intent.putExtras(extras);
				intent.putExtra("activity",activity.getClass().getCanonicalName());
				intent.putExtra("interface",callback.getClass().getCanonicalName());				
				intent.putExtra("cardId",cardId);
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
                callback.onCardError(result, cardId);
				Intent intent=new Intent().setClass(
						activity, PrepareRequestTokenActivity.class);
				if(extras!=null)
					intent.putExtras(extras);
				intent.putExtra("activity",activity.getClass().getCanonicalName());
				intent.putExtra("interface",callback.getClass().getCanonicalName());				
				intent.putExtra("cardId",cardId);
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
                callback.onCardError(result, cardId);
				Intent intent=new Intent().setClass(
						activity, PrepareRequestTokenActivity.class);
				if(extras!=null)
					intent.putExtras(extras);
				intent.putExtra("activity",activity.getClass().getCanonicalName());
				intent.putExtra("interface",callback.getClass().getCanonicalName());			
				intent.putExtra("cardId",cardId);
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
							CardLoadTask.class,title,message,cardId);
					launcher.showNoPinDialog();
				} catch (IOException e) {}		
			}
			else if(result.getMessage().equals("BAD_PIN")) {
				cardEmu.setPin(null);
                try {
					PinTaskLauncher launcher=new PinTaskLauncher(activity,extras,callback,listener,
							CardLoadTask.class,title,message,cardId);
					launcher.showBadPinDialog();
				} catch (IOException e) {}
			}	
			else if(result.getMessage().equals("SET_PIN")) {
				try {
					PinTaskLauncher launcher=new PinTaskLauncher(activity,extras,callback,
							listener,CardLoadTask.class,title,message,cardId);
					launcher.launchSetPin();
				} catch (IOException e) {}						
			}				
			else if(result.getMessage().equals("GET_PIN")) {
				cardEmu.setPin(null);
				try {
					PinTaskLauncher launcher=new PinTaskLauncher(activity,extras,callback,
							listener,CardLoadTask.class,title,message,cardId);
					launcher.launchGetPin();
				} catch (IOException e) {}						
			}						
			else
				callback.onCardError(result, cardId);
		}		
	}
	
	@Override
	protected IOException doInBackground(IOException... params) {
		return loadCard(params);
	}

    @Override
    protected void onPostExecute(IOException result) {
        handleResult(result);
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
            progressDialog.setOnDismissListener(new LoadTaskDismissListener(this));
            if(activity!=null) {
            	OrientationLock.lockOrientation(activity);
        	}
        progressDialog.show();
    }
}
