package com.ellatro.tapp.models;

import android.app.ListActivity;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.InputStream;
import java.net.URL;

/**
 * The image download task will asynchronously download an image from the URL provided, set
 * it into the parent ImageItem object, and then queue up an adapter refresh task.
 */
class ImageDownloadTask implements Runnable {
	
	final ImageItem owner;
	final String url;
	final Handler handler;
	final ListActivity activity;
	
	/**
	 * Associates this task with an ImageItem, specifies the URL to load an image from,
	 * provides a handler for queuing up a future task, and specifies a list activity for the
	 * purpose of obtaining the adapter to refresh.
	 * @param owner ImageItem
	 * @param url URL to download image from
	 * @param handler Android handler for queuing up subsequent task
	 * @param activity ListActivity holding the list the image item is associated with
	 */
	ImageDownloadTask(ImageItem owner, String url, Handler handler, ListActivity activity) {
		this.owner = owner;
		this.url = url;
		this.handler = handler;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Drawable d;
		try
		{
			URL imageUrl = new URL(url);
			// Any failure (bad URL, network error, undecodable data) lands in the catch. The image
			// is then left null and no refresh is posted.
			InputStream in = imageUrl.openStream();
			try {
				d = Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
			// Set before posting so the refresh on the GUI thread already sees the new drawable.
			owner.image = d;
			handler.post(new AdapterRefreshTask(this));
		} catch (Exception ex)
		{
			owner.image = null;
		}
	}
}
