package com.ellatro.cardemu;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Builds a fresh load or query task by reflection and drives the pin dialogs around it. The task
 * is created but not run; it is handed to the PinTaskListener to execute.
 */
public class PinTaskLauncher {

	private PinTaskListener listener=null;	
	String cardId=null;
	CardTokenCallback callback=null;
	CardLoadCallback cardCallback=null;
	private AsyncTask<IOException,Void,IOException> task=null;
	String title=null;
	String message=null;
	ApiRequest query=null;	
	Activity activity=null;
	Bundle extras=null;
	
/**
 * The task class needs a public constructor whose last three parameter types equal the runtime
 * classes of title, message and cardId exactly, with null matched as String. Example: a String
 * title, a null message and a String cardId look up (..., String, String, String).
 */
@SuppressWarnings("rawtypes")
public PinTaskLauncher(Activity activity,Bundle extras,CardLoadCallback callback,PinTaskListener listener,
		Class<?> taskClass,Object title,Object message,Object cardId) throws IOException {
	this.listener=listener;
	this.cardCallback=callback;
	this.activity=activity;
	this.extras=extras;
	try {
		Class titleClass=title!=null ? title.getClass():String.class;
		Class messageClass=message!=null ? message.getClass():String.class;
		Class cardIdClass=cardId!=null ? cardId.getClass():String.class;

		// Any reflection failure, including an exception thrown by the task constructor, is
		// rethrown as an IOException without a message.
		Constructor constructor=taskClass.getConstructor(Activity.class,Bundle.class,
				CardLoadCallback.class,PinTaskListener.class,titleClass,messageClass,cardIdClass);
		task=(AsyncTask<IOException, Void, IOException>) constructor.newInstance(
			activity,extras,callback,listener,title,message,cardId);
		// Only String values are kept.
		if(cardId!=null&&cardId.getClass().equals(String.class))
			this.cardId=(String) cardId;
		if(message!=null&&message.getClass().equals(String.class))
			this.message=(String) message;
		if(title!=null&&title.getClass().equals(String.class))
			this.title=(String) title;		
	} catch (InstantiationException e) {
		throw new IOException();
	} catch (IllegalAccessException e) {
		throw new IOException();
	} catch (SecurityException e) {
		throw new IOException();
	} catch (NoSuchMethodException e) {
		throw new IOException();
	} catch (IllegalArgumentException e) {
		throw new IOException();
	} catch (InvocationTargetException e) {
		throw new IOException();
	}
}

	/**
	 * Same as the card constructor, but the last argument is kept only when its class is exactly
	 * ApiRequest.
	 */
	@SuppressWarnings("rawtypes")
	public PinTaskLauncher(Activity activity, Bundle extras, CardTokenCallback callback,
			PinTaskListener listener, Class<?> taskClass,Object title,Object message,Object query)
			throws IOException {
		this.listener = listener;
		this.callback = callback;
		this.activity=activity;
		this.extras=extras;
		try {
			Class titleClass=title!=null ? title.getClass():String.class;
			Class messageClass=message!=null ? message.getClass():String.class;
			Class queryClass=query!=null ? query.getClass():String.class;
			
			Constructor constructor = taskClass.getConstructor(Activity.class,
					Bundle.class, CardTokenCallback.class, PinTaskListener.class,
					titleClass,messageClass,queryClass);
			task = (AsyncTask<IOException,Void,IOException>) constructor.newInstance(activity,
					extras, callback, listener, title,message,query);
			if(query!=null&&query.getClass().equals(ApiRequest.class))
				this.query=(ApiRequest) query;
			if(message!=null&&message.getClass().equals(String.class))
				this.message=(String) message;
			if(title!=null&&title.getClass().equals(String.class))
				this.title=(String) title;
		} catch (InstantiationException e) {
			throw new IOException();
		} catch (IllegalAccessException e) {
			throw new IOException();
		} catch (SecurityException e) {
			throw new IOException();
		} catch (NoSuchMethodException e) {
			throw new IOException();
		} catch (IllegalArgumentException e) {
			throw new IOException();
		} catch (InvocationTargetException e) {
			throw new IOException();
		}
	}
	
	public void launchGetPin() {
		if(listener!=null)
			listener.onGetPin(activity,this,task);	
	}
	
	/**
	 * Each dialog here locks orientation before showing. Both its OK and cancel listeners unlock,
	 * keeping the count paired.
	 */
	public void showMessage(String message) {
		if(activity!=null) {
    		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
    		builder.setOnCancelListener(
    				new PinDialogCancelListener(this));
    		builder.setTitle(message);
    		builder.setCancelable(true);
    		builder.setPositiveButton("Ok", 
    				new PinDialogOkListener(this));
        	OrientationLock.lockOrientation(activity);
    		builder.create().show();
    	}
	}
	
	public void launchSetPin() {
		if(listener!=null)
			listener.onSetPin(activity,this,task);	
	}
	
    /**
     * Both choices in this dialog reopen pin entry with the same unstarted task.
     */
    public void showBadPinDialog() {
    	if(activity!=null) {
    		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
    		builder.setOnCancelListener(
    				new PinRetryCancelListener(this));
    		builder.setTitle("Incorrect Pin");
    		builder.setCancelable(true);
    		builder.setPositiveButton("Ok", 
    				new PinRetryOkListener(this));
        	OrientationLock.lockOrientation(activity);
    		builder.create().show();
    	}
    }
    
    /**
     * Both choices in this dialog report NO_PIN and restart authorisation.
     */
    public void showNoPinDialog() {
    	if(activity!=null) {
    		
	    	AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	    	builder.setOnCancelListener(
	    			new NoPinCancelListener(this));
	    	
	    	builder.setTitle("Incorrect Pin");
	    	builder.setCancelable(true);
	    	builder.setPositiveButton("Ok", 
	    			new NoPinOkListener(this));
            	OrientationLock.lockOrientation(activity);
	    	builder.create().show();
    	}
    }	
}
