package com.ellatro.virtualcard;

import java.io.IOException;

/**
 * Implements a PIN storage tool.
 */
public final class Pin {
	private String pin;

	/**
	 * Creates a handle to a PIN context.
	 * 
	 * @param pin
	 *            four digits.
	 * @throws IOException
	 *             if the PIN is null or not made of four digits.
	 */
	public Pin(String pin) throws IOException {
		if (null == pin)
			throw new IOException("PIN_REQUIRED");
		// Exactly four ASCII digits. Leading zeros are kept because the PIN stays a String, e.g.
		// "0042".
		if ((pin.length() != 4) || (!pin.matches("[0-9][0-9][0-9][0-9]")))
			throw new IOException("INVALID_PIN_FORMAT");
		//
		this.pin = pin;
	}

	/**
	 * @return the PIN value.
	 */
	public String getPin() {
		return this.pin;
	}

	/**
	 * Matches tested PIN versus existing PIN.
	 * 
	 * @param testedPin
	 * @return true if the tested PIN matches the existing PIN, else false.
	 */
	public boolean validatePin(String testedPin) {
		// Null or empty input never matches; otherwise the comparison is exact string equality.
		if ((testedPin == null) || (testedPin.equals("")))
			return false;
		if ((this.getPin() == null)   || (!testedPin.equals(this.getPin())))
			return false;
		return true;
	}
}
