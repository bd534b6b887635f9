package com.ellatro.tapp.models;

import java.io.Serializable;

/**
 * This class contains all the relevant information for a card, including status
 * and handles balance querying.
 * 
 */
public class Card implements Serializable {
	private static final long serialVersionUID = 4262202508366623619L;
	private String name;
	private String cardNumber;
	private String virtualCardNumber;
	private int status;
	private int timesUsed;
	private String brandName;
	/**
	 * The balance URLs are package-private so LastBalanceTask and UpdateBalanceTask can read them
	 * directly. A null or empty URL means the matching fetch sends no request.
	 */
	String lastBalanceUrl;
	String updateBalanceUrl;
	private String barcode;
	private boolean showPan;
	private double balance;
	private int cardId;
	
	public int getCardId() {
		return cardId;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public void setCardId(int cardId) {
		this.cardId = cardId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public boolean isShowPan() {
		return showPan;
	}

	public String getName() {
		return name;
	}

	public void setLastBalanceUrl(String lastBalanceUrl) {
		this.lastBalanceUrl = lastBalanceUrl;
	}
	
	/**
	 * @return integer code representing card status
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * This method launches a separate thread that will query the server for the last known balance.
	 * @param pan virtual PAN to query server for last known balance
	 * @see LastBalanceTask
	 */
	public void fetchLastBalance(String pan) {
		// Each call starts a new thread and returns at once. The new balance arrives later through
		// setBalance, followed by a list refresh posted to the GUI handler.
		new Thread(new LastBalanceTask(this, pan)).start();
	}
	
	/**
	 * @return number of times the card has been used
	 */
	public int getTimesUsed() {
		return timesUsed;
	}
	
	/**
	 * This method launches a separate thread that will query the server for an up to date balance for this card.
	 * @param pan virtual PAN to query server for an up to date balance
	 * @see UpdateBalanceTask
	 */
	public void fetchUpdateBalance(String pan) {
		// Same pattern as fetchLastBalance, but it reads updateBalanceUrl and posts an
		// UpdateRefreshTask.
		new Thread(new UpdateBalanceTask(this, pan)).start();
	}
	
	/**
	 * The brand name of this card.
	 * @return brand name as a string
	 */
	public String getBrandName() {
		return brandName;
	}
	
	public void setUpdateBalanceUrl(String updateBalanceUrl) {
		this.updateBalanceUrl = updateBalanceUrl;
	}
	
	/**
	 * The card number of this card.
	 * @return card number
	 */
	public String getCardNumber() {
		return cardNumber;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getUpdateBalanceUrl() {
		return updateBalanceUrl;
	}

	public void setVirtualCardNumber(String virtualCardNumber) {
		this.virtualCardNumber = virtualCardNumber;
	}

	/**
	 * This will return a nicely formatted text representation of the balance, including
	 * formatting as currency.
	 * @return balance of card formatted as currency, or an empty string if the balance is not positive
	 */
	public String getBalanceText() {
		String balText = "";
		// Only a positive balance is shown, so zero, negative and never-fetched balances (default
		// 0) all give "". The value is rounded to two places, e.g. 12.5 gives "$12.50" and 3.456
		// gives "$3.46".
		if(balance > 0)
			balText = "$"+String.format("%.2f", balance);
		return balText;
	}

	public String getVirtualCardNumber() {
		return virtualCardNumber;
	}
}
