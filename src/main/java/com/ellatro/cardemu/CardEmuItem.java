package com.ellatro.cardemu;

import org.json.JSONObject;

/**
 * One card of the list: the loaded EmulatedCard with the values GetCardList gave for it (enabled,
 * balance and art); number, expiry and brand come from the card's details.
 */
public class CardEmuItem {
	private EmulatedCard card;
	private final JSONObject data;

	CardEmuItem(EmulatedCard card, JSONObject data) {
		this.card = card;
		this.data = data;
	}

	public EmulatedCard getVirtualCard() {
		return card;
	}

	public EmulatedCard getEmulatedCard() {
		return card;
	}

	public EmulatedCard getCard() {
		return card;
	}

	public boolean isEnabled() {
		return data.optBoolean("enabled", true);
	}

	public String getFrontArt() {
		return data.optString("front_art", null);
	}

	public String getBackArt() {
		return data.optString("back_art", null);
	}

	public double getBalance() {
		return data.optDouble("balance", 0);
	}

	public String getVirtualCardNumber() {
		return card.getVirtualCardNumber();
	}

	/**
	 * MMYY
	 */
	public String getExpiration() {
		return card.getVirtualCardExpDate();
	}

	public String getBrandId() {
		return card.getVirtualCardBrandId();
	}

	/**
	 * Drops the list's hold on the card; the current card stays with CardEmu.
	 */
	public void release() {
		card = null;
	}
}
