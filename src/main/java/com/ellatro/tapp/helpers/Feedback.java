/*
 * Static helpers for user feedback and logging: two looping alpha animations for views, vibration
 * patterns through the system Vibrator, and debug logging under one tag.
 */
package com.ellatro.tapp.helpers;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

public class Feedback {
	
	
	/**
	 * Fades between full and half opacity, 750 ms each way. With REVERSE and INFINITE, one pulse
	 * cycle takes 1500 ms and never ends on its own.
	 */
	public static Animation createPulseAnimation(){
		Animation animation = new AlphaAnimation(1.0f, 0.5f);
        animation.setDuration(750);
        animation.setInterpolator(new LinearInterpolator());                                    
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        
        return animation;
	}
	
	/**
	 * Runs the same loop from opaque to fully transparent in 20 ms each way, so a view flickers
	 * with a 40 ms cycle.
	 */
	public static Animation createFadeAnimation(){
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(20);
        animation.setInterpolator(new LinearInterpolator());                                    
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        
        return animation;
	}
	
	/**
	 * vibrate returns at once, so the sleeps set the gaps: 100 ms buzzes start at about 0, 200 and
	 * 400 ms. The calling thread is blocked for about 400 ms, and an interrupt only cuts a gap
	 * short.
	 */
	public static void vibrateThrice(Context context){
		
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(100);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {}
		v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(100);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {}
		v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(100);
	}
	
	public static void vibrateLong(Context context){
		
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(1000);
	}
	
	/**
	 * Prefixes the message with the source's simple class name, so a PinPrompt source with "ok"
	 * logs "PinPrompt:   ok"; a null source logs the message alone.
	 */
	public static void logWithSource(Object source, String message){
		if (source==null)
			Log.d("ELLATRO", message);
		else {
			String sourceName = source.getClass().getSimpleName();
			Log.d("ELLATRO", new StringBuilder().append(sourceName).append(":   ").append(message).toString());
		}
	}
	
	public static void log(String message){
		logWithSource(null, message);
	}
}
