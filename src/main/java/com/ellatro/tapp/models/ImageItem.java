package com.ellatro.tapp.models;

import android.app.ListActivity;
import android.graphics.drawable.Drawable;
import android.os.Handler;

/**
 * In the card list, each item in the list has an image to accompany the text
 * labels that gives a nicer representation of the associated card. These are loaded from the server.
 * 
 */
public class ImageItem {
	private String title = null;
	private String subtitle = null;
	/**
	 * Package-private so ImageDownloadTask can set it. It stays null until the download succeeds,
	 * and stays null for good if the download fails.
	 */
	Drawable image = null;
	private String key = null;

	/**
	 * Constructs a new ImageItem with the passed information, fetches the image
	 * from the URL. This is done to avoid blocking in the GUI thread.
	 * 
	 * @param title
	 *            The title for this item
	 * @param url
	 *            The image URL from where the image is obtained
	 * @param subtitle
	 *            The subtitle for this item
	 * @param key
	 *            Key for this item
	 * @param handler
	 *            A handler used to post data binding refresh to GUI thread
	 * @param activity
	 *            The activity holding the list view
	 */
	public ImageItem(String title, String url, String subtitle, String key,
			Handler handler, ListActivity activity) {
		this.title = title;
		this.subtitle = subtitle;
		this.key = key;

		// The download starts before the constructor returns. The handler must post to the GUI
		// thread, because the refresh it queues touches the list adapter.
		new Thread(new ImageDownloadTask(this, url, handler, activity)).start();
	}

	/**
	 * Used by list item adapters to retrieve the item title.
	 * @return item title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Used by list item adapters to retrieve item subtitle
	 * @return item subtitle
	 */
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Gets the image currently associated with this card.
	 * @return Drawable object representing the card image
	 */
	public Drawable getImage() {
		// Returns null while the download is running or after it failed.
		return image;
	}
}
