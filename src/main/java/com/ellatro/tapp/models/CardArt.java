package com.ellatro.tapp.models;

import android.graphics.drawable.Drawable;

/**
 * This class represents a piece of card art, composed of two Drawable objects
 * and a code to download it. This will be attached to a card when the image
 * is intended to be displayed on screen.
 * 
 */
public class CardArt {
	/**
	 * Package-private so CardArtLoadTask can assign them. Each stays null until loaded, and also
	 * if its download fails.
	 */
	Drawable frontCover;
	Drawable backCover;
	String coverCode;
	String backCoverUrl;
	/**
	 * Becomes true once both download attempts have ended, successful or not. A loaded art can
	 * therefore still have null covers.
	 */
	private boolean loaded = false;
	
	/**
	 * Creates a new card art for two separate images: a code unique to a card brand
	 * and a URL on which the back of the card is hosted.
	 * @param code the card brand specific code for a front cover images
	 * @param backUrl The card brand specific URL for a back cover image
	 */
	public CardArt(String code, String backUrl)
	{
		frontCover = null;
		backCover = null;
		// The code becomes the front image file name, e.g. code "abc" loads
		// ".../CardFrontCover/abc.png".
		coverCode = code;
		backCoverUrl = backUrl;
	}
	
	/**
	 * The load method will start a separate thread that loads the image in the background.
	 */
	public void load()
	{
		// Every call starts another download thread. CardRegistry.addCard calls this once per card
		// added.
		new Thread(new CardArtLoadTask(this)).start();
	}
	
	/**
	 * Gets the front cover image for the card.
	 * @return Drawable representing card front
	 */
	public Drawable getFrontCover()
	{
		return frontCover;
	}
	
	/**
	 * Gets the back cover image for the card.
	 * @return Drawable representing card back
	 */
	public Drawable getBackCover()
	{
		return backCover;
	}
	
	/**
	 * Marks the card art as loaded.
	 */
	public void markLoaded() {
		loaded = true;
	}
	
	/**
	 * Determines whether or not the card art associated with this card is loaded into the
	 * card image object.
	 * @return true if loading has finished, false otherwise
	 */
	public boolean isLoaded()
	{
		return loaded;
	}
}
