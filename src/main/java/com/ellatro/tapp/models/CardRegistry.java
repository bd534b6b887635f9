package com.ellatro.tapp.models;

import android.app.Activity;

import com.ellatro.cardemu.CardEmu;
import com.ellatro.cardemu.CardEmuItem;
import com.ellatro.cardemu.EmulatedCard;
import com.ellatro.virtualcard.Pin;

import java.util.ArrayList;

/**
 * A centralized repository of card data. The card registry contains instances of all the
 * cards, their emulator cards and their associated images in private collections, kept at
 * matching indexes. Activities can look up a specific card, art, or emulated card by card ID.
 */
public class CardRegistry
{
	static ArrayList<BrandInfo> brands;
	/**
	 * Set by markRefreshPending and cleared by addCard. notifyIfReady posts a refresh only while
	 * it is true.
	 */
	static boolean refreshPending = false;
	/**
	 * Set by BrandLoader after the brand list parses, and reset to false by initialize.
	 */
	static boolean brandsLoaded = false;
	/**
	 * cards, emulatorCards and arts are parallel: index i in each belongs to the same card. Every
	 * add and remove must touch all three in the same order.
	 */
	private static ArrayList<Card> cards = null;
	private static ArrayList<CardEmuItem> emulatorCards = null;
	private static ArrayList<CardArt> arts = null;
	private static boolean autoRefresh = true;
	static Activity activity = null;
	private static Pin pin = null;
	private static EmulatedCard emuSession = null;
	
	/**
	 * Retrieves the main activity (presumably a CardListActivity) from the registry.
	 * @return Activity representing main activity
	 */
	public static Activity getActivity()
	{
		return activity;
	}
	
	public static void removeCard(int cardId)
	{
		// If any collection is null, all four are recreated empty and a new BrandLoader thread
		// starts.
		if(cards==null || emulatorCards==null || arts==null || brands==null)
			initialize();
		for(int i = 0; i < cards.size(); i++)
		{
			if(cards.get(i).getCardId()==cardId)
			{
				// The same index is removed from all three lists to keep them aligned, and the
				// emulator card is released first. Only the first card with a matching id is
				// removed.
				cards.remove(i);
				arts.remove(i);
				emulatorCards.get(i).release();
				emulatorCards.remove(i);
				break;
			}
		}
		// Removing the last card nulls every collection, so the next access re-initializes and
		// downloads brands again.
		if(cards.size()==0)
		{
			cards=null;
			emulatorCards=null;
			arts=null;
			brands=null;
		}
	}
	
	/**
	 * Sets the activity in the registry (typically a CardListActivity instance)
	 * @param a Activity to set
	 */
	public static void setActivity(Activity a)
	{
		activity=a;
	}
	
	public static void setEmuSession(EmulatedCard e)
	{
		emuSession=e;
	}
	
	/**
	 * Adds a card, emulator card, and art to the registry and starts loading the card art.
	 * @param card Card object to add to registry.
	 * @param emuCard CardEmuItem associated with card to add.
	 * @param art CardArt associated with card to add.
	 */
	public static void addCard(Card card, CardEmuItem emuCard, CardArt art)
	{
		if(cards==null || emuCard==null || art==null || brands==null)
			initialize();
		// Adding a card clears any pending refresh, so no activity refresh is posted until
		// markRefreshPending is called again.
		refreshPending=false;
		art.load();
		// The three appends keep the parallel lists at matching indexes.
		cards.add(card);
		emulatorCards.add(emuCard);
		arts.add(art);
	}
	
	public static void setPin(Pin p)
	{
		pin=p;
	}
	
	public static void setAutoRefresh(boolean b)
	{
		autoRefresh=b;
	}
	
	/**
	 * Finds a Card object in the registry by card ID (which should be unique)
	 * @param cardID Card ID (unique identifier) of card to locate in registry.
	 * @return Card object if found, null otherwise.
	 */
	public static Card findCard(int cardID)
	{
		if(cards==null || emulatorCards==null || arts==null || brands==null)
			initialize();
		// Linear search; the first card with a matching id wins.
		for(int i = 0; i < cards.size(); i++)
		{
			if(cards.get(i).getCardId()==cardID)
			{
				return cards.get(i);
			}
		}
		return null;
	}
	
	public static Pin getPin()
	{
		return pin;
	}
	
	public static EmulatedCard getEmuSession()
	{
		return emuSession;
	}
	
	/**
	 * Finds a CardEmuItem object in the registry by card ID (that of the card it's associated with,
	 * which should be unique)
	 * @param cardID Card ID (unique identifier) of card associated with desired emulator card (in
	 * registry).
	 * @return CardEmuItem object if found, null otherwise.
	 */
	public static CardEmuItem findEmuCard(int cardID)
	{
		if(cards==null || emulatorCards==null || arts==null || brands==null)
			initialize();
		for(int i = 0; i < cards.size(); i++)
		{
			if(cards.get(i).getCardId()==cardID)
			{
				return emulatorCards.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Finds a CardArt object in the registry by card ID (that of the card it's associated with,
	 * which should be unique)
	 * @param cardID Card ID (unique identifier) of card associated with desired art (in
	 * registry).
	 * @return CardArt object if found, null otherwise.
	 */
	public static CardArt findArt(int cardID)
	{
		if(cards==null || emulatorCards==null || arts==null || brands==null)
			initialize();
		for(int i = 0; i < cards.size(); i++)
		{
			if(cards.get(i).getCardId()==cardID)
			{
				return arts.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Replaces every collection unconditionally and starts one BrandLoader thread per call.
	 */
	public static void initialize()
	{
		cards = new ArrayList<Card>();
		emulatorCards = new ArrayList<CardEmuItem>();
		arts = new ArrayList<CardArt>();
		brands = new ArrayList<BrandInfo>();
		brandsLoaded = false;
		new Thread(new BrandLoader()).start();
	}
	
	/**
	 * Gets all cards in the registry (but not the associated CardEmuItems or CardArt objects).
	 * @return ArrayList of Card objects in the registry
	 */
	public static ArrayList<Card> getCards()
	{
		if(cards==null || emulatorCards==null || arts==null || brands==null)
			initialize();
		return cards;
	}
	
	/**
	 * Gets all CardEmuItems in the registry (but not the associated card or CardArt objects).
	 * @return ArrayList of CardEmuItem objects in the registry
	 */
	public static ArrayList<CardEmuItem> getEmuCards()
	{
		if(cards==null || emulatorCards==null || arts==null || brands==null)
			initialize();
		return emulatorCards;
	}
	
	/**
	 * Gets all CardArt objects in the registry (but not the associated card or CardEmuItem
	 * objects). This is useful for activities that need updating of card art once the image
	 * downloading is completed.
	 * @return ArrayList of CardArt objects in the registry.
	 */
	public static ArrayList<CardArt> getArts()
	{
		if(cards==null || emulatorCards==null || arts==null || brands==null)
			initialize();
		return arts;
	}
	
	/**
	 * If a refresh is pending and all card images are loaded, posts a refresh of the
	 * registered activity to the GUI thread.
	 */
	static void notifyIfReady() {
		if(cards==null|| emulatorCards==null || arts==null || brands==null)
			initialize();
		if(refreshPending)
		{
			int i = 0;
			// Stops at the first art not yet loaded. With no cards, i equals size at once and the
			// refresh is posted straight away.
			while(i < cards.size()) {
				if(!arts.get(i).isLoaded())
					break;
				i++;
			}
			if(i==cards.size() && activity!=null)
				CardEmu.getInstance().getHandler().post(new ActivityRefreshTask());
		}
	}
	
	public static void markRefreshPending()
	{
		refreshPending=true;
		// If brands are not loaded yet, BrandLoader runs syncWithBrands itself when it finishes
		// and finds refreshPending set.
		if(brandsLoaded)
			syncWithBrands();
	}
	
	public static boolean isAutoRefresh() {
		return autoRefresh;
	}

	static void syncWithBrands()
	{
		if (brands != null && cards != null)
		{
			for(short i = 0; i < brands.size(); i++) {
				for(short k = 0; k < cards.size(); k++) {
					// A brand is matched through the emulator card at index k, and the result is
					// applied to the Card at the same index. Every match starts its own
					// last-balance fetch thread.
					if(brands.get(i).getBrandId().equals(emulatorCards.get(k).getBrandId())) {
						// The virtual card number is copied only for brands with show_pan; other
						// cards keep whatever number they had.
						if(brands.get(i).isShowPan()) //is show_pan
							cards.get(k).setVirtualCardNumber(emulatorCards.get(k).getVirtualCard().getVirtualCardNumber());
						cards.get(k).setBarcode(brands.get(i).getBarcode());
						cards.get(k).setUpdateBalanceUrl(brands.get(i).getUpdateBalanceUrl());
						cards.get(k).setLastBalanceUrl(brands.get(i).getLastBalanceUrl());
						cards.get(k).fetchLastBalance(emulatorCards.get(k).getVirtualCard().getVirtualCardNumber());
					}
				}
			}
		}
	}
}
