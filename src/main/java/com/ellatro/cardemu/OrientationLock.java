package com.ellatro.cardemu;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import java.util.ArrayList;

/**
 * Reference-counted orientation lock per activity: only the first lock fixes the orientation, and
 * only the last unlock frees it. Example: lock, lock, unlock leaves the screen fixed; a second
 * unlock frees it.
 */
public class OrientationLock {

	private static boolean enabled=false;
	private static ArrayList<Short> lockCounts=new ArrayList<Short>();
	private static ArrayList<Activity> lockedActivities=new ArrayList<Activity>();
	
	public static final synchronized void lockOrientation(Activity activity) {
		if (enabled) {
			short aindex=0;
			for(; aindex<lockedActivities.size() &&
				!lockedActivities.get(aindex).equals(activity); aindex++);
			if(aindex==lockedActivities.size()) {
				lockedActivities.add(activity);
				lockCounts.add((short) 0);
			}
			if(lockCounts.get(aindex)==0) {
				// Every orientation other than portrait locks to landscape.
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    		activity.setRequestedOrientation(
			    			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        }
		        else {
		        	activity.setRequestedOrientation(
			    			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        }
			}
        	lockCounts.set(aindex,(short) (lockCounts.get(aindex)+1));			
		}
    }

	public static final synchronized void unlockOrientation(Activity activity) {
    	if (enabled) {
			short aindex=0;
			for(; aindex<lockedActivities.size()&&
				!lockedActivities.get(aindex).equals(activity); aindex++);
			// An unlock for an activity never locked registers it with a zero count and still
			// requests unspecified orientation; counts never drop below zero.
			if(aindex==lockedActivities.size()) {
				lockedActivities.add(activity);
				lockCounts.add((short) 0);
			}
			if(lockCounts.get(aindex)>0) {
				lockCounts.set(aindex, (short)(lockCounts.get(aindex)-1));
			}
			if(lockCounts.get(aindex)==0) {
	    		activity.setRequestedOrientation(
	    			ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
    	}
    }
}
