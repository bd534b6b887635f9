package com.ellatro.tapp.models;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

/**
 * The card art load task fetches the front and back card images from the web server
 * and notifies the registry that it is complete (in the case there's an activity
 * waiting for this art to arrive).
 */
class CardArtLoadTask implements Runnable {
	
	final CardArt art;
	
	/**
	 * Associates the task with an art object.
	 * @param art CardArt object that will have its art loaded
	 */
	CardArtLoadTask(CardArt art) {
		this.art = art;
	}

	@Override
	public void run() {
		Drawable d;
		try
		{
			// Front and back are fetched independently, so a failure of one still lets the other
			// load.
			URL imageUrl = new URL("https://www.cardhost.example/tappApp/images/CardFrontCover/"+art.coverCode+".png");
			InputStream in = imageUrl.openStream();
			try {
				d = Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
			art.frontCover = d;
		} catch (Exception ex)
		{
			art.frontCover = null;
		}
		try
		{
			URL imageUrl = new URL(art.backCoverUrl);
			InputStream in = imageUrl.openStream();
			try {
				d = Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
			art.backCover = d;
		} catch (Exception ex)
		{
			art.backCover = null;
		}
		//Mark the image as loaded (either works or they get a null Drawable)
		art.markLoaded(); //Do this first
		CardRegistry.notifyIfReady(); //Then notify anyone who's waiting
	}
}
