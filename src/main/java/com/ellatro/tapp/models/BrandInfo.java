package com.ellatro.tapp.models;

/**
 * One brand of BrandDetails: whether its cards show their number, its barcode and its balance
 * URLs.
 */
class BrandInfo {
	private final String brandId;
	private final boolean showPan;
	private final String lastBalanceUrl;
	private final String updateBalanceUrl;
	private final String barcode;

	BrandInfo(String brandId, boolean showPan, String lastBalanceUrl, String updateBalanceUrl, String barcode) {
		this.brandId = brandId;
		this.showPan = showPan;
		this.lastBalanceUrl = lastBalanceUrl;
		this.updateBalanceUrl = updateBalanceUrl;
		this.barcode = barcode;
	}

	String getBrandId() {
		return brandId;
	}

	boolean isShowPan() {
		return showPan;
	}

	String getLastBalanceUrl() {
		return lastBalanceUrl;
	}

	String getUpdateBalanceUrl() {
		return updateBalanceUrl;
	}

	String getBarcode() {
		return barcode;
	}
}
