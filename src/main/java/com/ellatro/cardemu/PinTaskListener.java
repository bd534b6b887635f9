package com.ellatro.cardemu;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Asked to collect a new pin or the existing one. The task is unstarted and, as an AsyncTask, can
 * be executed only once.
 */
public interface PinTaskListener {

	public void onSetPin(Activity activity, PinTaskLauncher launcher, AsyncTask<IOException,Void,IOException> task);
	
	public void onGetPin(Activity activity,PinTaskLauncher launcher,AsyncTask<IOException,Void,IOException> task);	
}
